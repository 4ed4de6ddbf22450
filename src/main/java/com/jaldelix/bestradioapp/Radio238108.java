/*
 * Shows one radio playlist screen: it builds or loads the station list, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by sending start-service intents
 * for play, pause, stop, previous and next. onStart binds the audio and audio-cache services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, cancels
 * cache syncing, unbinds and unregisters, so the service-facing fields only mean much between
 * those two calls. Playlists come back from Radio238108_PlaylistManager as broadcasts after LOAD,
 * EXPAND or SAVE requests, and each new list is matched against the service's list so the current
 * track is kept. Long-press menus offer track info (fetched by background tasks and shown in a
 * dialog), setting a track as a sound after permission prompts, sharing and cache downloads.
 * CacheSyncTask checks cache entries against files on disk and against the service's playback
 * state.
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
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls with a row position, so every list action arrives here as
 * an integer index into the playlist.
 */
public class Radio238108 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Selected in the audio cache service by switchFile as soon as that service binds, before the
   * playlist cache file is loaded.
   */
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  /**
   * Playlist file name sent with every LOAD, SAVE and EXPAND request to the playlist manager and
   * used for the reload intent passed along with download-then-play, so all of them read and write
   * the same saved list.
   */
  private static final String PLAYLIST_FILENAME = "Radio238108_playlist.json";
  /**
   * Loaded into the audio cache service by loadFile right after switchFile, before CacheSyncTask
   * starts reading cache entries.
   */
  private static final String PLAYLIST_CACHE_FILENAME = "Radio238108_cache.dat";
  /**
   * Asset folder given to both the static playlist and the expandable one; the track-info lookup
   * prefixes asset uris with the playlist's folder when that folder is non-empty.
   */
  private static final String PLAYLIST_RESOURCE_FILENAME = "Radio238108/radio_playlist_813003_740234_238108";
  /**
   * Static, so every instance of this activity shares one reachability helper; isParentReachable
   * asks it with the "material" key.
   */
  private static ParentReachability parentReachability = new ParentReachability();
  /**
   * Dialog id for the filled-in track info dialog; it must differ from GETTING_TRACK_INFO because
   * onCreateDialog and onPrepareDialog both switch on these ids.
   */
  private static final int TRACK_INFO = 2;
  /**
   * Dialog id for the spinner shown while a track-info lookup runs; preparing this dialog is what
   * starts the lookup.
   */
  private static final int GETTING_TRACK_INFO = 3;
  private static boolean firstLaunch = true;
  /**
   * Vertical scroll offset of the track info dialog: read from the live scroll view in
   * onSaveInstanceState, restored in onCreate, reset to 0 for each new result, and applied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text fields of the track info dialog, filled by showTrackInfo and saved and restored with the
   * instance state; onPrepareDialog hides the heading, separator and text of each row whose field
   * is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means the app name index is not resolved yet; onCreate fills it once from
   * AppUtils.getDefaultIndex, and the share actions use it to name the app when a track gives no
   * text.
   */
  int appNameResId = -1;
  /**
   * Item whose track info is being fetched: set before the progress dialog is shown, read in
   * onPrepareDialog, saved as a parcelable so a lookup interrupted by recreation is known in
   * onCreate, and cleared once a result or failure arrives.
   */
  AudioItem currentItem;
  /**
   * Running track-info lookup; cancelling the progress dialog or destroying the activity cancels
   * it with interruption and drops the reference.
   */
  TrackInfoTask infoTask;
  /**
   * Compared with item uris by isNewBadHtml and kept across recreation under the LastBad7Html key;
   * volatile so a read from another thread sees the latest write.
   */
  volatile String lastBadHtml;
  /**
   * True from the moment a result is shown until the dialog's OK button or cancel; onPrepareDialog
   * fills the views only while it is set, and it is saved so a recreated activity keeps its state.
   */
  boolean showingTrackInfo;
  protected RecyclerView playlistView;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it and the Stopped handling can compare it with the idle
   * no_track text.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cache sync task started when the cache service binds and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Refresh entry of the options menu; null before the menu is built or when refresh is removed,
   * and the target of the progress action view.
   */
  private MenuItem refreshItem;
  private int toolbarColor;
  /**
   * Remembers that refresh progress was asked for while no menu item existed, so
   * onCreateOptionsMenu can show it later; saved with the instance state.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh entry; set when the playlist can be expanded.
   */
  private boolean needRefresh;
  /**
   * Whether the resource playlist can be expanded from its track types and files; decides between
   * a managed, saved playlist and one built directly in onCreate, and gates saving in onStop and
   * reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set only when the activity is created fresh and not opened from the notification; the first
   * place that has both a playlist and a bound service plays track 0 if the service is idle and
   * then clears it.
   */
  private boolean autoPlayPending;
  /**
   * Pending sound request kept across permission prompts: type 1 is ringtone, 2 notification and 3
   * alarm, and -1 in either field means nothing is pending. The type also serves as the permission
   * request code.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  private PlayerType streamMode = PlayerType.STREAM;
  private Playlist playlist;
  private SeekBar seekBar;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;
  private AsyncInfoTask pendingCacheTask;
  private Toast toast = null;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  /**
   * Starting text and tint colors; applyThemeColor overwrites both from the toolbar theme or from
   * a passed color.
   */
  private int textColor = -536870913;
  private int tintColor = -536870913;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called so onStart does not bind twice while the connection is
   * pending; onStop unbinds when either this or serviceBound is set.
   */
  private boolean bindRequested = false;
  /**
   * Flags that add the sound and share entries to the context menu and let onContextItemSelected
   * act on them; while false, both the entry and its handling are skipped.
   */
  private boolean hasRingtoneAction = false;
  private boolean hasNotificationAction = false;
  private boolean hasAlarmAction = false;
  private boolean hasShareAction = false;
  private boolean hasShareMenu = false;
  /**
   * Visibility phase of the elapsed-time label while paused; each blink tick shows or hides the
   * label from this flag and then flips it.
   */
  private boolean labelBlink = false;
  /**
   * Handler created with the activity, used to post dialog changes from lookup results and
   * failures.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded at creation.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it wins over
   * autoPlayPending and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService; on connect it stores the service, refreshes the controls, restarts
   * the pause blink, and reconciles the service's playlist with this one before handling any
   * pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

      /* Get service instance */
      final ServiceBinder binder = (ServiceBinder) iBinder;

      // Later steps still check audioService for null before using it.
      audioService = (AudioService) binder.serviceRef.get();

      serviceBound = true;

      // Runs before the playlist reconciliation below, so the controls reflect the service's state
      // even when no playlist has been loaded yet.
      refreshPlayerUi();

      /* Restart blink effect if this playlist is paused in the service */
      if ((audioService != null) && (Radio238108.this.isCurrentPlaylistActive())) {
        // A paused service only blinks the elapsed time when it is playing this screen's playlist;
        // the receiver starts the same blink on a Paused broadcast.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      /* Sync service (to get current play position) with playlist, otherwise, set service's playlist to be current */
      if (playlist != null && audioService != null) {
        // The service may already hold a list from an earlier visit or another screen.
        final Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this screen's list, with autoplay off, so later button intents
        // refer to these tracks.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          // When the service already holds the same playlist, this screen adopts the service's
          // instance so the current index and playback state are shared, and the adapter is
          // pointed at it too.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // A track index from the launch intent wins over the generic autoplay flag, and both are
        // cleared so the track starts only once.
        if (autoPlayTrack >= 0) { /* Auto play track received */
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) { /* Auto play first track */
          // Track 0 starts only when the service is stopped, or paused on a different playlist; a
          // service paused on this same list is left alone so its position is kept.
          if (audioService.isStopped() || ((audioService.isPaused()) && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  /**
   * Connection to the audio cache service; on connect it selects and loads the cache files and
   * then starts a CacheSyncTask.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      /* Get service instance */
      ServiceBinder binder = (ServiceBinder) iBinder;
      // Stored before the loads below because CacheSyncTask and the download menu items read this
      // field.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      /* Load cache details */
      audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
      // Loaded before the sync task starts so the task sees the playlist's cache entries.
      audioCacheService.loadFile(PLAYLIST_CACHE_FILENAME);
      cacheTask = new CacheSyncTask();
      // Set before execute because doInBackground reads the playlist and both services through
      // this reference.
      cacheTask.activity = Radio238108.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Without the cache service, menu actions fall back to sending cache intents and
      // cacheFileExists returns false.
      cacheBound = false;
      pendingCacheTask = null;
    }
  };
  /**
   * Blink runnable used while paused; blinkTimer is started on Paused and stopped on Preparing,
   * Playing, Stopped and in onDestroy.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (timeCurrentView != null) {
        // Example: ticks starting with labelBlink false hide, show, hide the label, so it
        // alternates on each tick.
        if (labelBlink) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        labelBlink = !labelBlink;
      }
    }
  });
  /**
   * Self-rescheduling elapsed-time updater: each run shows the service position and posts itself
   * again one second later while the service is playing, and the chain ends on the first run that
   * finds playback stopped.
   */
  private Runnable progressTicker = new Runnable() {

    @Override
    public final void run() {
      /* Get current position. Requests one second delay for next update */
      if (audioService != null) {
        // With a seek bar both the bar and the label are updated; without one only the label is.
        if (seekBar != null) {
          final int seekPosition = audioService.getPosition();
          // -1 means the service has no position; the label then reads 0:00, and the bar gets -1
          // as well.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }

          // The ticker is reposted on the seek bar here and on the label in the other branch;
          // onStop and refreshPlayerUi remove it only from the label.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          // Same position handling without a seek bar: a known position is formatted by
          // TimeFormatter, -1 shows 0:00.
          final int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" from the non-empty parts, in that order, and drops the
   * brackets when none of them is set. For shareable items the uri is appended. Example: title
   * "Song", artist "Band", year "2001" and no album give "Song (Band, 2001)", and "Song (Band,
   * 2001) <uri>" when shareable. Without a title only the uri is used. A non-empty result is
   * wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem currentAudio) {

    String description = "";

    // A null item gives an empty description, so callers fall back to the app name text.
    if (currentAudio != null) {
      final String itemTitle = currentAudio.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        final String album = currentAudio.album;
        final String artist = currentAudio.artist;
        final String year = currentAudio.year;

        // Null and empty strings both count as missing.
        final boolean haveAlbum = (album != null && album.length() > 0);
        final boolean haveArtist = (artist != null && artist.length() > 0);
        final boolean haveYear = (year != null && year.length() > 0);

        String trackDescription = "";
        // Brackets are added only when at least one of album, artist or year is set.
        if (haveAlbum || haveArtist || haveYear) {
          trackDescription += itemTitle + " ("; // NON-NLS
          // The nested checks join the present parts with ", " in album, artist, year order; album
          // "Live" and year "1999" without artist give "Live, 1999".
          if (haveAlbum) {
            trackDescription += album;
            if (haveArtist) {
              trackDescription += ", " + artist;
              if (haveYear) {
                trackDescription += ", " + year;
              }
            }
            else if (haveYear) {
              trackDescription += ", " + year;
            }
          }
          else if (haveArtist) {
            trackDescription += artist;
            if (haveYear) {
              trackDescription += ", " + year;
            }
          }
          else {
            if (haveYear) {
              trackDescription += year;
            }
          }
          trackDescription += ")"; // NON-NLS
        }
        else {
          // With no extra parts the bare title is used, still followed by the uri when the item is
          // shareable.
          trackDescription = itemTitle;
        }

        // The length check only avoids a leading space; here the title already makes the text
        // non-empty.
        if (currentAudio.hasShareableUri()) {
          if (trackDescription.length() > 0) {
            trackDescription += " ";
          }
          trackDescription += currentAudio.uri;
        }

        description = trackDescription;
      }
      else {
        /* Item without a title: fall back to its URI */
        if (currentAudio.uri != null && currentAudio.uri.length() > 0) {
          // A null or empty uri leaves the description empty.
          description = currentAudio.uri;
        }
      }
    }

    // An empty description stays empty instead of being wrapped, so callers can detect "nothing to
    // say" with length() == 0.
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Sets playlist item position as ringtone (type 1), notification (2) or alarm (3) sound, asking
   * for storage write permission first if needed; the pending fields carry the request through the
   * permission prompt.
   */
  private void setAsSound(final int type, int position) {

    /* Request permission if needed */
    pendingType = type;
    // Stored before the permission check because the dialog callbacks and
    // onRequestPermissionsResult read these fields rather than the arguments.
    pendingIndex = position;
    // When the permission is missing this method only asks and returns; onRequestPermissionsResult
    // finishes the job for request codes 1 to 3.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // If the platform says an explanation is due, the request goes through the app's own
      // OK/Cancel dialog first.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int button) {
            switch (button) {
              // pendingType is the request code, so the result arrives at the matching case of
              // onRequestPermissionsResult.
              case DialogInterface.BUTTON_POSITIVE:
                /* Requests storage permission. Callback handles setting the sound */
                ActivityCompat.requestPermissions(Radio238108.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;

              // Cancel or any other button drops the pending request so a later result cannot act
              // on a stale index.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          // Dismissing the dialog without a button also drops the pending request.
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      }
      else {
        // Without a rationale the system prompt appears directly, again with the type as request
        // code.
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, type );
      }

      // Nothing is set yet; the permission result handler calls setRingtone with pendingIndex.
      return;
    }

    /* Setting ringtone */
    switch (type) {
    // Permission is present: the type picks the RingtoneManager constant; any type other than 1 to
    // 3 does nothing.
    case 1: /* Ringtones */
      setRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2: /* Notifications */
      setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3: /* Alarms */
      setRingtone(position, RingtoneManager.TYPE_ALARM);
      break;
    }

    // The request is finished here, so the pending state is cleared.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the maximum age;
   * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(final long maxAgeMilliSecs) {

    /* Request async load with notification */
    final Intent intent
        = new Intent("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.action.LOAD", null, this,
            Radio238108_PlaylistManager.class);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    // Sent with startService, so the load runs in the manager service and this call returns
    // immediately.
    startService(intent);
  }

  /**
   * Takes a finished lookup's result: clears the lookup state at once, then posts the dialog work
   * to the handler so removing the spinner and showing the result happen there.
   */
  void showTrackInfo(final AudioItem item,
                             final TrackMetadata metadata) {
    // Cleared before posting so the spinner's cancel listener no longer finds a task to cancel.
    infoTask = null;
    currentItem = null;

    // The handler field is final and set at construction, so this branch is always taken.
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public final void run() {

          /* Done with progress dialog */
          removeDialog(GETTING_TRACK_INFO);

          /* Show track info with new data */
          String shoutcastInfo;
          // Metadata that is the same reference as TrackMetadata.empty() is treated like null:
          // title only, with no stream-status text.
          if (metadata != null && metadata != TrackMetadata.empty()) {

            // Platform line separator, used between the blocks of the title and the status text.
            final String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title goes below the item title after a blank line: item "Jazz FM"
            // and song "So What" give "Jazz FM", an empty line, then "So What".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            // Builds the stream-status block from status, current and unique listeners, peak,
            // maximum and bitrate, one formatted resource string per line; any status other than 0
            // reads as online.
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else {
            // Without metadata only the item title is shown and the status row is hidden.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          }

          trackInfoShoutcast = shoutcastInfo;

          // These fields are emptied so their rows are hidden, and the description comes from the
          // playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new result starts at the top, then the flag lets onPrepareDialog fill the views when
          // the dialog is shown; the analytics label depends on whether the uri differs from
          // lastBadHtml.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          /* Show track info dialog */
          showDialog(TRACK_INFO);

          /* Analytics info */
          Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * First step of the track-info helpers ($16, $17): the lookup is over, so its task is dropped.
   */
  void clearTrackInfo() {
    infoTask = null;
  }

  /**
   * Step of the track-info helpers that shows the trackInfo fields from the top;
   * onPrepareDialog(TRACK_INFO) puts them into the views.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Step of the track-info helpers before the dialog is shown: the pending item is dropped, as
   * showTrackInfo does.
   */
  void prepareTrackInfoDialog() {
    currentItem = null;
  }

  /**
   * Applies the shuffle mode to this screen's list and the service's list, which can be different
   * objects, stores it as the default, and shows the message only when it is non-empty.
   */
  private void setShuffleMode(final Playlist.ShuffleMode newMode, String message) {

    /* Set new mode for current song list so that new mode takes effect immediately */
    if (playlist != null) {
      // Set directly on the list so the next advance uses the new mode.
      playlist.shuffleMode = newMode;
    }

    /* Set new mode for saved list and update service */
    Playlist servicePlaylist = null;
    if (audioService != null) {
      // The service may be playing another screen's list; that list gets the same mode.
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
    }

    /* Store as default shuffle mode */
    final SharedPreferences prefs = getPrefs();
    // Saved under PLAYLIST_MODE by enum name; getShuffleMode reads this value first, so it wins
    // over the list's own mode afterwards.
    if (prefs != null) {
      final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", newMode.name());
        // commit writes synchronously, so the value is stored before a toggle can read it again.
        ed.commit();
      }
    }

    /* Display message as toast */
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode through the service, to this screen's list, and as the stored default
   * read back by getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

    /* Set new mode in service */
    if (audioService != null) {
      // The service receives the mode through its setter.
      audioService.setRepeatMode(newMode);
    }

    /* Set new mode for current song list */
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    /* Store as default repeat mode */
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", newMode.name());
        // Stored by enum name so getRepeatMode can rebuild it with valueOf.
        ed.commit();
      }
    }

    /* Display message as toast */
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
   */
  private boolean isNewBadHtml(final String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise the service turns
   * the cache file name into a full path that is checked on disk.
   */
  private boolean cacheFileExists(final String localPath) {
    return audioCacheService != null && localPath != null && localPath.length() > 0
        && new File(audioCacheService.getFilePath(localPath)).exists();
  }

  /**
   * Shows an OK/Cancel dialog that sends both buttons to one handler, which tells them apart by
   * the button argument; dismissing without a button goes to the cancel handler.
   */
  private void showPermissionDialog(final String message,
      final DialogInterface.OnClickListener buttonHandler,
      final DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonHandler)
        .setNegativeButton(android.R.string.cancel, buttonHandler)
        .setOnCancelListener(cancelHandler).create().show();
  }

  /**
   * Shows exactly one of play or pause; pause appears only when the service is playing and this
   * screen's playlist is the one the service holds.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {

    boolean playing = isPlaying;
    // A service playing a different playlist still shows the play button here.
    if (playing) {
      playing = isCurrentPlaylistActive();
    }

    /* Play button */
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // Views are looked up on first use and kept; a missing view is skipped.
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    /* Pause button */
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Records the pending request and offers to open the system screen for modifying settings, which
   * is needed before a sound can be set.
   */
  private void requestWriteSettings(final int type, final int position) {
    pendingType = type;
    pendingIndex = position;
    // OK opens the settings screen; onActivityResult checks the permission again for request code
    // 50 and then continues with setAsSound.
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int button) {
        switch (button) {
        case DialogInterface.BUTTON_POSITIVE: {
          /* Requests permission to write settings. Activity result handles setting the sound */
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // Points the settings screen at this app's package.
          intent.setData(Uri.parse("package:com.jaldelix.bestradioapp")); // NON-NLS
          startActivityForResult(intent, 50);
          break;
        }

        // Declining clears the pending request.
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingType = -1;
          pendingIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      // Dismissing the dialog clears the pending request as well.
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Reuses one Toast so a new message replaces the visible text instead of queuing another toast;
   * null or empty messages show nothing.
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

  /**
   * Picks the player text color and tint from the argument or the toolbar theme, then colors the
   * play, pause and stop icons and the title and time labels with the text color.
   */
  private void applyThemeColor(final int textColor) {

    /* Set default text color */
    if (textColor == -1) {
      // -1 asks for the toolbar theme's text color; with no toolbar theme set, the existing
      // textColor is kept.
      int customTextColor = textColor;

      /* Set color based on window theme (if one is set in attributes) */
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      // resolveThemeAttr returns 0 when the theme does not define toolbar_theme.
      if (toolbarTheme != 0) {
        customTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.textColor = customTextColor;
      }
    }
    else {
      // Any other value is used as the text color as given.
      this.textColor = textColor;
    }

    /* Set default filter color */
    this.tintColor = this.textColor;

    /* Set custom filter color based on window theme (if one is set in attributes) */
    final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // With a toolbar theme the tint becomes its accent color, with the text color passed as
      // fallback.
      this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
    }

    /* Apply custom color to buttons */
    final ImageView playIcon = (ImageView) findViewById(R.id.play);
    // The icons are filtered with SRC_IN so the drawable takes the text color across its whole
    // shape.
    if (playIcon != null) {
      playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.textColor);
    }
    final TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(this.textColor);
    }
    final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks every precondition for using item position as a sound and then hands the item, the
   * playlist folder and the RingtoneManager type to SetRingtoneService; each failed check shows a
   * long toast instead.
   */
  private void setRingtone(int position, int type) {
    // External storage must be mounted before anything else is checked.
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        // An index outside the playlist leaves the item null, which shows the could-not-get-item
        // message.
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {

          /* Don't bother with streams, they won't work */
          if (item.type.isLiveStream()) {
            // Live streams are refused with a message that names the sound type through
            // ringtoneTypeName.
            final Toast toast =
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
          }

          /* Don't allow ringtone on devices that don't have a phone */
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // Ringtones need a phone; notification and alarm sounds are allowed without one.
            final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
          }

          /* Send to service for processing */
          final Intent intent = new Intent(this, SetRingtoneService.class);
          // The service receives the item itself plus its folder so it can find the audio; the
          // outcome comes back as broadcasts to SetRingtoneReceiver.
          intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {
          final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else {
        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
      final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Finds the elapsed-time label on first use; onStop does not clear this reference, so it
   * survives restarts.
   */
  private void setTimeText(final String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Makes position current, hands the playlist to the service and starts it with a play intent for
   * that index, then either binds or refreshes the controls.
   */
  private void playTrack(final int position) {

    /* Select the track in the playlist */
    if (playlist != null) {
      // The index is set on the list before the service gets the list, so the service sees the new
      // current track.
      playlist.setCurrentIndex(position);
    }
    // The item comes from the adapter, so nothing is played before updateAdapter has set one; a
    // null item or unbound service ignores the request.
    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
    final AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;
    if (currentItem != null && audioService != null) {
      // The service takes this list instance, so later changes to this playlist are visible to it.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      /* Send auto play intent to update/start service */
      final Intent playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // The play intent carries the index and goes through startService so the service starts even
      // if it was not running.
      playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Cleared so refreshPlayerUi looks the view up again and sets the new now-playing text,
      // since it only sets the title while this reference is null.
      trackTitleView = null;

      /* Start progress indicator */
      if (!serviceBound) {
        // With no live connection a new bind is requested; its onServiceConnected refreshes the
        // controls.
        bindRequested = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        // When already bound the controls and ticker are refreshed at once.
        refreshPlayerUi();
      }
    }
  }

  private void setTrackTitle(String title) {
    // Stored even if the view is missing so the text survives in the instance state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Returns the readable name of a RingtoneManager type for toast messages; any other value throws
   * IllegalArgumentException, so callers pass only the three constants used in setRingtone.
   */
  private String ringtoneTypeName(int type) {
    final int namesIndex = type;
    final int name;
    switch (namesIndex) {
    case RingtoneManager.TYPE_RINGTONE:
      name = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      name = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      name = R.string.alarm_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(name);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio238108_activity_title);
  }

  private static String getEventName() {
    // toLowerCase gives "radio", so the name is "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Builds the base playlist from resources, makes it the manager's current list, and asks the
   * manager to expand it and save the result; PLAYLIST_EXPANDED delivers the new list.
   */
  private void refreshPlaylist() {

    /* Request playlist to be expanded and saved to file in background */
    final Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio238108_PlaylistManager.class);

    // The builder gets the same folder, modes and id as the static list built in onCreate, so both
    // kinds of list match by id.
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = PLAYLIST_RESOURCE_FILENAME;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    // The class name is the playlist id; isSameAs comparisons with the service's list presumably
    // rely on it.
    builder.id = getClass().getName();
    // Stored on the manager before the intent is sent so the EXPAND request works on this list.
    Radio238108_PlaylistManager.setCurrentPlaylist(builder.build() );
    // Resource array ids rather than contents are sent; the manager reads the files, titles,
    // descriptions and types itself.
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238108_track_files);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238108_track_titles);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio238108_track_descriptions);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238108_track_types);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The refresh spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // arrives.
    startService(intent);

    /* Set progress indicator on menu button */
    updateRefreshItem();
  }

  /**
   * Shows the current playlist in the list, restores the saved scroll row, and, when the service
   * is bound, handles any pending autoplay the same way the service connection does.
   */
  private void updateAdapter() {
    /* Set adapter for list view */
    if (playlistView != null) {
      // The adapter is created once; later calls only swap the playlist so the RecyclerView keeps
      // its adapter.
      if (playlistView.getAdapter() == null) {

        final AudioListAdapter adapter
            = new AudioListAdapter(this, this,
                                   this, playlist, R.layout.audio_list_row_radio238108);
        playlistView.setAdapter(adapter);
      }
      else {
        final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      /* Restore scroll position */
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      // Uses the activity-private preferences, where savePreferences stores listIndex; that store
      // is separate from the shuffle and repeat defaults in getPrefs.
      if (prefs != null) {
        // Defaults to row 0 when no index was saved.
        final int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      /* If service was already playing, start track with list so list and service will match */
      if (playlist != null && audioService != null) {
        // Autoplay from the launch intent: the track starts only if the service is stopped, or
        // paused on a different list, and the index is cleared either way.
        if (autoPlayTrack >= 0) { /* Auto play track received */
          // isSameAs is checked against the service's list so a paused session of this list keeps
          // its place.
          final boolean syncedAlready = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || ((audioService.isPaused()) && !syncedAlready)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (!autoPlayPending) {
          // No autoplay request: return without touching the flags.
          return;
        }
        else { /* Auto play first track */
          // Generic autoplay plays track 0 under the same idle conditions.
          final boolean syncedAlready = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || ((audioService.isPaused()) && !syncedAlready)) {
            playTrack(0);
          }
        }
        // Reached after either autoplay branch, so a request is used once whether or not playback
        // started.
        autoPlayPending = false;
      }
    }
  }

  /**
   * Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE defaults.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Hands a newly loaded or expanded list to the service, carrying over the service's current
   * track and playback state when the service is playing the same list; a service on another list
   * keeps it and nothing changes.
   */
  private void adoptPlaylist(final Playlist newPlaylist) {
    // A null new list or unbound service leaves everything as is.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      // A service with no list gets the new one directly below.
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // If the service's list equals this screen's list, the index search is skipped and only
        // the state is copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service on an unrelated list is left untouched and keeps playing.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          /* Keep the service's current track selected in the new list */
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when it points at the item the service is actually
          // playing; otherwise that item is looked up in the new list.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              // Looked up first as an item and then by uri, so a track whose metadata changed
              // after expansion is still found; -1 means it is not in the new list.
              index = newPlaylist.indexOf(serviceItem);
              if (index == -1) {
                index = newPlaylist.indexOf(serviceItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index not found in the new list leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied so the list shows the same playing, paused or stopped state the service reports.
        newPlaylist.playbackState = audioService.getState();
      }
      // In every case that reaches here the service gets the new list.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Returns the stored shuffle mode if one was saved; only without one does it fall back to this
   * screen's list, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    /* Saved shuffle mode; fallbacks apply only if none is saved */
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getPrefs();
    // A missing preference file counts as no stored value.
    final String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
      // Stored names come from name() in setShuffleMode, so valueOf gets a name it knows.
      shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
    }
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

  /**
   * Reads the stored repeat mode, with OFF when nothing is stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Stores the first fully visible row and this screen's playback state and current track in the
   * activity-private preferences; nothing is saved before the layout manager exists.
   */
  private void savePreferences() {

    /* Remember list scroll position */
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {

        final SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          /* Save scroll position and current playlist */
          ed.putInt("listIndex", listIndex);
          // Playback state and current index are written only when a playlist exists.
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before onPause returns.
          ed.commit();
        }
      }
    }
  }

  /**
   * True only when both the service and this playlist exist and the service's list is the same
   * playlist; the receiver ignores service broadcasts otherwise.
   */
  private boolean isCurrentPlaylistActive() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      result = playlist.isSameAs(audioService.getPlaylist());
    }
    return result;
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // From Android M on, changing system sound settings needs the separate write-settings
    // permission; older releases always allow it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Reports whether the device can take calls; it answers true when no TelephonyManager is
   * available and false only for PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean result = true;

    /* Don't allow ringtone on devices that don't have a phone */
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }

    return result;
  }

  /**
   * Shows a spinner as the refresh item's action view, or records the wish in progressWhenReady
   * until the menu is created.
   */
  private void updateRefreshItem() {
    /* Start refresh progress indicator in menu title bar */
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else {
      // No menu item yet: onCreateOptionsMenu replays this once the refresh entry exists.
      progressWhenReady = true;
    }
  }

  /**
   * Removes the spinner and clears any pending request, so a later menu creation does not start it
   * again.
   */
  private void hideRefreshAction() {

    /* Stop refresh progress indicator in menu title bar */
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }

    progressWhenReady = false;
  }

  /* Must call after service binds */
  private void refreshPlayerUi() {
    // Only the playlist the service is playing updates the controls; otherwise they stay as they
    // are.
    if (audioService != null && isCurrentPlaylistActive()) {
      if (audioService.isActive()) {
        // The title is only set while the view reference is null, which is after onStop or
        // playTrack has cleared it.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        /* Start progress indicator */
        final int seekPosition = audioService.getPosition();
        // Shows the service position, or 0:00 when it reports -1.
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            // Removing before posting keeps a single ticker chain when this runs more than once.
            timeCurrentView.removeCallbacks(progressTicker);
            timeCurrentView.postDelayed(progressTicker, 1000);
          }
        }
      }
      else { /* Not active, clear progress */
        // An inactive service leaves the elapsed time at 0:00.
        setTimeText("0:00");
      }

      /* Make sure play button in UI matches actual play status */
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Makes this playlist the manager's current list and asks the manager to write it to the
   * playlist file; PLAYLIST_SAVED needs no handling here.
   */
  private void savePlaylist() {
    final Intent saveIntent
        = new Intent("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.action.SAVE", null, this,
            Radio238108_PlaylistManager.class);
    saveIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Set before the intent is sent so the save works on this instance.
    Radio238108_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  public final void onItemClick(int pos) {
    final int position = pos;
    // Negative positions, such as a row that is no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    /* Analytics */
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio238108");
  }

  @Override
  public final void onCreateContextMenu(final ContextMenu menu,
      int pos) {

    final int position = pos;

    // Builds the long-press menu for one row; the position is stored as each entry's item id and
    // the group id names the action, and onContextItemSelected reads both back.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {

        // An invalid index adds nothing; a null item gets a generic header and no track info
        // entry.
        final AudioItem currentAudio = playlist.getItem(position);
        if (currentAudio != null) {
          menu.setHeaderTitle(currentAudio.title);
          // Group 6 is track info.
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a device with telephony; notification, alarm and share
        // only need their flags.
        if (hasRingtoneAction && hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (hasNotificationAction) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (hasAlarmAction) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (hasShareAction) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Takes the result of the write-settings screen opened with request code 50.
   */
  @Override
  protected void onActivityResult(final int request, final int result, final Intent data) {

    /* Result for request to write settings */
    switch (request) {
      case 50:
      // The result code is not used; the permission itself is checked again.
      if (canWriteSettings()) {
        /* Permission granted. Set as sound */
        if (pendingType != -1 && pendingIndex != -1) {
          // Continues with the stored request; setAsSound may still ask for storage permission.
          setAsSound(pendingType, pendingIndex);
        }
      }
      else {
        // Permission still missing: the pending request is dropped.
        pendingType = -1;
        pendingIndex = -1;
      }
      break;
    }

    super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Called when a view has been clicked.
   *
   * @param v The view that was clicked.
   */
  @Override
  public void onClick(View v) {

    if (v == null) {
      return; /* No info */
    }

    // Dispatches by view id for the player buttons and the shuffle and repeat indicators.
    switch (v.getId()) {
    case R.id.play:
      if (audioService != null) {
        // Play always hands this screen's list to the service first, so pressing play here takes
        // over from another screen's list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        /* Send auto play intent to update/start service */
        final Intent playIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starts at the playlist's current index, or 0 without a playlist.
        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
        startService(playIntent);

        /* Analytics */
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238108");
      }
      break;

    // Pause and stop are sent to the service whether or not it is playing this screen's list.
    case R.id.pause:
      if (audioService != null) {
        final Intent pauseIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
      break;

    case R.id.stop:
      if (audioService != null) {
        final Intent stopIntent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      break;

    case R.id.prev:
      // When the service plays this list, previous goes to the service; otherwise only the local
      // current index moves, and the adapter is refreshed so the highlighted row follows.
      if (isCurrentPlaylistActive()) {
        /* Send previous intent to update/start service */
        final Intent prevIntent =
                new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      }
      else {
        /* Manually move to the previous track to play when player starts. Since the
         * Playlist instance is already in this activity, manually change to the new
         * current track here.
         */
        if (playlist != null) {
          // The moved index is used the next time play sends getCurrentIndex.
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      break;

    case R.id.next:
      if (isCurrentPlaylistActive()) {
        /* Send next intent to update/start service */
        final Intent nextIntent =
                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else {
        /* Manually advance to the next track to play when player starts. Since the
         * Playlist instance is already in this activity, manually change to the new
         * current track here.
         */
        if (playlist != null) {
          // MANUAL advance moves the current index the way a user skip does.
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      break;

    case R.id.indicator_shuffle:
      // Toggles between SEQUENTIAL and SHUFFLE from the mode getShuffleMode reports, which is the
      // stored default when one exists.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      return;

    case R.id.indicator_repeat:
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
      switch (getRepeatMode()) {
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
      break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateContextMenu; -1 means the entry is not one of
    // this list's and goes to the base class.
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // The group id picks the action: 6 info, 1 to 3 sounds, 4 share, 11 to 19 playback and cache
    // actions.
    final int groupId = item.getGroupId();
    switch (groupId) {
    case 6: /* Track info */
      if (playlist != null) {
        final AudioItem currentAudio = playlist.getItem(position);
        if (currentAudio != null) {
          currentAudio.type.isLiveStream();

          /* Show track info */
          currentItem = currentAudio;
          // currentItem must be set before showDialog, because onPrepareDialog for this id reads
          // it and starts the lookup.
          showDialog(GETTING_TRACK_INFO);
        }
      }
      break;

    case 1: /* Ringtone */
      if (hasRingtoneAction) {
        // The write-settings permission is checked first; without it the request waits for the
        // settings screen and onActivityResult.
        if (canWriteSettings()) {
          setAsSound(1, position);
        } else {
          requestWriteSettings(1, position);
        }
      }
      break;

    case 2: /* Notification sound */
      if (hasNotificationAction) {
        if (canWriteSettings()) {
          setAsSound(2, position);
        } else {
          requestWriteSettings(2, position);
        }
      }
      break;

    case 3: /* Alarm sound */
      if (hasAlarmAction) {
        if (canWriteSettings()) {
          setAsSound(3, position);
        } else {
          requestWriteSettings(3, position);
        }
      }
      break;

    // Shares the row's description as plain text, or a "listening to" line naming the app when the
    // row yields no text.
    case 4: /* Share */
      if (hasShareAction) {

        Intent shareIntent = null;
        if (playlist != null) {
          final AudioItem currentAudio = playlist.getItem(position);
          if (currentAudio != null) {
            // Same text as the share menu when the track is not playing, including a shareable
            // uri.
            String description = describeTrack(currentAudio);
            if (description.length() == 0) {
              description = getString(
                  R.string.listening_to, AppUtils.getAppName(this, appNameResId)
              );
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain"); // NON-NLS
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
          }
          else {
            final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        else {
          final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;

    // Download then play: only downloadable, non-stream items; the play intent goes to the cache
    // service as a PendingIntent fired when the download finishes.
    case 11: /* Download then play */
      if (playlist != null) {
        final AudioItem currentAudio = playlist.getItem(position);
        if (currentAudio != null && currentAudio.isDownloadable() && !currentAudio.type.isLiveStream()) {
          // Each PendingIntent gets a fresh request code so it does not replace another pending
          // intent with the same intent fields.
          final int requestCode = RequestCodes.next();
          final String itemTitle = currentAudio.title;
          // The play intent names the playlist id and the manager's action prefix so the service
          // can pick the track once the download is done.
          final Intent playIntent =
              new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
                  null, this, AudioService.class);
          playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
          if (playlist != null) {
            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
              Radio238108_PlaylistManager.getActionPrefix());
          if (itemTitle != null && !itemTitle.isEmpty()) {
            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", itemTitle);
          }

          /* Lets the service reload this playlist if needed */
          final Intent loadIntent = Radio238108_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          // Includes a load intent so the service can reload this playlist from its file if
          // needed.
          playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          /* Play item after download finishes */
          final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          // Without a PendingIntent nothing is downloaded and an error toast is shown.
          if (autoplayIntent == null) {
            final Toast toast = Toast.makeText(this,
                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
            toast.show();
            break;
          }
          // The bound cache service is called directly; otherwise a DOWNLOAD intent with the same
          // autoplay data starts it.
          if (audioCacheService != null) {
            audioCacheService.startDownload(currentAudio.uri, false, true, autoplayIntent);
          } else {
            final Intent cacheIntent =
                new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", currentAudio.uri);
            cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(cacheIntent);
          }

          /* Analytics */
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio238108");
        }
      }
      break;

    // Plain download: same eligibility checks, with autoplay off.
    case 12: /* Download */
      if (playlist != null) {
        final AudioItem currentAudio = playlist.getItem(position);
        if (currentAudio != null && currentAudio.isDownloadable() && !currentAudio.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.downloadFile(currentAudio.uri);
          } else {
            final Intent cacheIntent =
                new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", currentAudio.uri);
            cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
        }
      }
      break;

    case 13: /* Cancel download */
      // Cancelling needs the bound cache service; without it the request is ignored.
      if (playlist != null && audioCacheService != null) {
        final AudioItem currentAudio = playlist.getItem(position);
        if (currentAudio != null) {
          audioCacheService.cancelDownload(currentAudio.uri);
        }
      }
      break;

    // Both groups play the row like a tap on it.
    case 14:
    case 15:
      playTrack(position);

      /* Analytics */
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio238108");
      break;

    case 16: /* Pause */
      if (audioService != null && playlist != null) {
        final boolean active = playlist.isSameAs(audioService.getPlaylist());
        // Pause and stop act only on the row that is the current track of the list the service is
        // playing.
        if (active && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          final Intent pauseIntent
              = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;

    case 17: /* Stop */
      if (audioService != null && playlist != null) {
        final boolean active = playlist.isSameAs(audioService.getPlaylist());
        if (active && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          final Intent stopIntent
              = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;

    // Restart stops playback when the row is the active current track, then sets its saved
    // position to 0 through the cache service; for other rows only the position is reset, which
    // needs the cache service.
    case 18: /* Restart */
      if (audioService != null && playlist != null) {
        boolean updated = false;

        /* If item being updated is current one, reset the player */
        final boolean active = playlist.isSameAs(audioService.getPlaylist());
        if (active && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          // Stopped directly on the service instance rather than through an intent.
          audioService.stopPlayback();

          /* Reset item progress */
          if (audioCacheService != null) {
            // Saved progress is keyed by the item uri.
            final String fromUri = playlist.getUri(position);
            audioCacheService.setProgress2(fromUri, 0);
          }
          updated = true;
        }
        /* Otherwise, reset resume position to 0 */
        else if (audioCacheService != null) {
          final String fromUri = playlist.getUri(position);
          audioCacheService.setProgress2(fromUri, 0);
          updated = true;
        }

        /* If item needed to be updated, refresh view */
        if (updated) {
          // Refreshes all rows so the reset position and playing state show.
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

    // Deletes the row's cached file through the bound cache service, or with a DELETE intent when
    // it is not bound.
    case 19: /* Delete cached file */
      if (playlist != null) {
        final AudioItem currentAudio = playlist.getItem(position);
        if (currentAudio != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(currentAudio.uri);
          }
          else {
            final Intent cacheIntent =
                    new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", currentAudio.uri);
            startService(cacheIntent);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    // Every group handled above reports the item as consumed, even when its checks skipped the
    // action.
    return true;
  }

  /**
   * Builds the screen: inflates the controls and list, restores dialog and refresh state, decides
   * on autoplay, then either builds the static playlist at once or leaves the playlist to the
   * manager's broadcasts, and finally applies colors.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcast manager used in onStart and onStop to register and unregister the three
    // receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    /* Set custom title */
    setToolbarTitle(R.string.Radio238108_activity_title);

    /* (re)create the player controls */
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls come from a stub; a null inflate result hides the stub.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated view keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        /* Hide stub if nothing was inflated */
        stub.setVisibility(View.GONE);
      }
    }

    /* Add our listeners to the player controls */
    if (playButton == null) {
      // The button references are kept; updatePlayPauseButtons and applyThemeColor use the same
      // views.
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

    /* Get view references */
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size means adapter changes do not resize the RecyclerView itself.
    playlistView.setHasFixedSize(true);

    /* use a linear layout manager */
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      // Resolved once; the value persists while the activity instance lives.
      appNameResId = AppUtils.getDefaultIndex(this);
    }

    /* Restore active state */
    boolean retrieved7Html = false;
    // Restored values cover the track info dialog, the status text and the refresh menu state; a
    // fresh start leaves their defaults.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved item means a lookup was running when the activity was recreated.
      retrieved7Html = currentItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text goes to the title view straight away.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    final Intent intent = getIntent();
    if (intent != null) {
      // Notification and launcher intents can ask for a track to start; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Only a fresh creation that did not come from the notification autoplays.
    autoPlayPending
        = ((savedInstanceState == null))
        && !fromNotification;

    /* If a load is in progress, the broadcast receiver will pick up the playlist */
    if (!Radio238108_PlaylistManager.isLoading(this)) {

      /* Check if playlist is expandable */
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Radio238108_track_types, R.array.Radio238108_track_files);

      // Expandable list: the saved file is loaded and the refresh entry is offered.
      if (playlistExpandable) {
        needRefresh = true;
        // Example: after recreation with the track info dialog showing, the max age is 0; on a
        // normal start it is one day, DateUtils.DAY_IN_MILLIS.
        loadPlaylist(showingTrackInfo || retrieved7Html ? 0 : DateUtils.DAY_IN_MILLIS); /* Max age of one day, or 0 while track info is involved */
      }
      else { /* No refresh option, so static playlist */

        /* Create new playlist */
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Static list: built directly from the resource arrays with the stored shuffle and repeat
        // modes and the class name as id.
        builder.folder = PLAYLIST_RESOURCE_FILENAME;
        final Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio238108_track_files,
            R.array.Radio238108_track_titles, R.array.Radio238108_track_descriptions, R.array.Radio238108_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.id = getClass().getName();
        // Shown at once; autoplay inside updateAdapter waits for the service, otherwise the
        // service connection handles it.
        playlist = loaded.build();

        /* Show playlist */
        updateAdapter();
      }
    }
    else {

      /* Check if playlist is expandable */
      if (savedInstanceState == null) {
        // A load is already running: the flags are worked out only on a fresh start, since a
        // restored bundle already has them.
        playlistExpandable = Playlist.isExpandable(
            this, R.array.Radio238108_track_types, R.array.Radio238108_track_files);
        needRefresh = playlistExpandable;
      }

      /* Show refresh progress if an expansion is running */
      if (Radio238108_PlaylistManager.isExpanding(this)) {
        // Shows the spinner if the running job is an expansion.
        updateRefreshItem();
      }
    }

    /* Send audio to music channel */
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    /* Create ads */
    AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

    /* Remember starting rotation */
    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Rotation is read only when a display is returned.
      this.rotation = display.getRotation();
    }

    /* Always set to -1 so color is always reset to main color and icons are always updated */
    applyThemeColor(-1);
  }

  /** Create the track info dialog or the progress dialog shown while getting track info.
   * @param dialogId Id of dialog to create.
   * @return Dialog instance.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    // Creates each dialog once; onPrepareDialog fills it every time it is shown.
    final Dialog dialog;
    switch (dialogId) {

    /* Show track info message dialog */
    case TRACK_INFO:

      /* Inflate track info layout */
      final LayoutInflater inflater = LayoutInflater.from(this);
      // Kept in a field because onPrepareDialog and onSaveInstanceState look up the rows and
      // scroll view inside it.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                  // Both OK and cancel clear the flag, so the dialog is not filled again after
                  // recreation.
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
              .create();
      break;

    case GETTING_TRACK_INFO:
      // An indeterminate spinner; preparing this dialog starts the lookup.
      final ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          // Cancelling stops the running lookup and removes the dialog so it is rebuilt next time;
          // with no task running it only closes.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            currentItem = null;
            removeDialog(GETTING_TRACK_INFO);
          }
        }
      });
      dialog = progress;
      break;

    default:
      // Other ids go to the base class.
      dialog = super.onCreateDialog(dialogId);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    // Inflates the full menu and then removes what this screen does not need.
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    /* Show share action in title bar */
    if (hasShareMenu) {
      // With share enabled the item always sits in the toolbar with the share icon; otherwise it
      // is removed.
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
      menu.removeItem(R.id.share);
    }

    /* Remove refresh item if not needed */
    if (needRefresh) {
      // Kept only while refresh is needed, and a progress request made before the menu existed is
      // applied now.
      refreshItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) {
        updateRefreshItem();
      }
    }
    else {
      // Cleared so updateRefreshItem records the request instead of touching a removed item.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    /* Show remaining options */
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(Radio238108.this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {

    /* Stop getting track info */
    if (infoTask != null) {
      // Cancels the lookup so its result does not reach a destroyed activity.
      infoTask.cancel(true);
      infoTask = null;
    }

    currentItem = null;

    // Drops the service reference; unbinding already happened in onStop.
    audioService = null;
    // Stops the blink so no more ticks reach the time label.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    // Stays false for entries that are not handled here, which then go to the base class.
    boolean handled = false;
    switch (id) {

    case R.id.refresh:

      /* Expand list again */
      savePreferences();
      // Preferences are saved first so the scroll position is restored when the expanded list
      // arrives.
      refreshPlaylist();

      /* Analytics */
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio238108");
      Analytics.trackEvent("Radio", "Refresh", null);

      handled = true;
      break;

    case R.id.goto_current_track:
      final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
      toast.show();
      handled = true;
      break;

    case R.id.share:
      String description = "";
      // While the service is active the text comes from its now-playing text plus a shareable uri;
      // otherwise it comes from this playlist's current track.
      if (audioService != null && audioService.isActive()) {

        final String title = audioService.getNowPlayingText();
        // The idle no_track text is not shared; only a real title is wrapped in listening_to.
        if (title != null && title.length() > 0
            && !title.equals(getString(
                R.string.no_track))) {
          description = getString(R.string.listening_to, title);
        }

        final AudioItem currentAudio = audioService.getCurrentItem();
        // Example: now-playing "Song" with a shareable uri gives the listening_to text for "Song",
        // a space, then the uri.
        if (currentAudio != null && currentAudio.hasShareableUri()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += currentAudio.uri;
        }
      }
      else {
        if (playlist != null) {
          // Without a current index there is nothing to describe and the app name fallback is
          // used.
          if (playlist.getCurrentIndex() != -1) {
            description = describeTrack(playlist.getCurrentItem());
          }
        }
      }

      if (description.length() == 0) {
        description = getString(
            R.string.listening_to, AppUtils.getAppName(this, appNameResId)
        );
      }

      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain"); //NON-NLS
      shareIntent.putExtra(Intent.EXTRA_TEXT, description);
      startActivity(shareIntent);

      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    // The shuffle entries leave handled false, so the base class also receives them after the mode
    // is set.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
          null);
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          null);
      break;

    // The repeat entries are applied only when a playlist exists.
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF,
            null);
        handled = true;
      }
      break;
    }

    if (!handled) {
      // Returns whatever the base class reports.
      return super.onOptionsItemSelected(item) ? true: false;
    }

    return true; /* Everything handled */
  }

  @Override
  protected void onPause() {

    // Saves the scroll position and playback state each time the screen pauses.
    super.onPause();

    /* Remember last screen state */
    savePreferences();
    configChanging = false;
  }

  /**
   * Refreshes a dialog before each showing: the track info dialog gets its fields and scroll
   * position, and the progress dialog starts the lookup for currentItem.
   */
  @Override
  protected void onPrepareDialog(
      final int dialogId,
      final Dialog dialog) {

    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {

  /* Fill track info dialog */
  case TRACK_INFO:
    // Fields are filled only while a result is being shown and the dialog's view exists.
    if (showingTrackInfo) {
    if (trackInfoView != null) {

    /* Show metadata */
    TextView textView;
    View mainView;
    View separatorView;
    boolean visible;

    // An empty title falls back to the track_has_no_title text.
    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (textView != null) {
    String text = trackInfoTitle;
    if (text == null || text.length() == 0) {
      text = getString(R.string.track_has_no_title);
    }
    textView.setText(text);
    }

    /* Artist */
    mainView = trackInfoView.findViewById(R.id.artist_heading);
    // Each row below follows one pattern: heading, separator and text are visible with the text
    // set when the field is non-empty, and all three are GONE otherwise.
    separatorView = trackInfoView.findViewById(R.id.artist_line);
    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    visible = false;
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    visible = true;
    }
    if (visible) {
    if (mainView != null) {
    mainView.setVisibility(View.VISIBLE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.VISIBLE);
    }
    if (textView != null) {
    textView.setText(trackInfoArtist);
    textView.setVisibility(View.VISIBLE);
    }
    }
    else {
    if (mainView != null) {
    mainView.setVisibility(View.GONE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.GONE);
    }
    if (textView != null) {
    textView.setVisibility(View.GONE);
    }
    }

    /* Album */
    mainView = trackInfoView.findViewById(R.id.album_heading);
    separatorView = trackInfoView.findViewById(R.id.album_line);
    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    visible = false;
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    visible = true;
    }
    if (visible) {
    if (mainView != null) {
    mainView.setVisibility(View.VISIBLE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.VISIBLE);
    }
    if (textView != null) {
    textView.setText(trackInfoAlbum);
    textView.setVisibility(View.VISIBLE);
    }
    }
    else {
    if (mainView != null) {
    mainView.setVisibility(View.GONE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.GONE);
    }
    if (textView != null) {
    textView.setVisibility(View.GONE);
    }
    }

    /* Year */
    mainView = trackInfoView.findViewById(R.id.year_heading);
    // Year row, shown only when the year text is non-empty.
    separatorView = trackInfoView.findViewById(R.id.year_line);
    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    visible = false;
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
    visible = true;
    }
    if (visible) {
    if (mainView != null) {
    mainView.setVisibility(View.VISIBLE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.VISIBLE);
    }
    if (textView != null) {
    textView.setText(trackInfoYear);
    textView.setVisibility(View.VISIBLE);
    }
    }
    else {
    if (mainView != null) {
    mainView.setVisibility(View.GONE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.GONE);
    }
    if (textView != null) {
    textView.setVisibility(View.GONE);
    }
    }

    /* Shoutcast */
    mainView = trackInfoView.findViewById(R.id.shoutcast_heading);
    // Stream-status row, filled from the listener and bitrate text built in showTrackInfo.
    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    visible = false;
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    visible = true;
    }
    if (visible) {
    if (mainView != null) {
    mainView.setVisibility(View.VISIBLE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.VISIBLE);
    }
    if (textView != null) {
    textView.setText(trackInfoShoutcast);
    textView.setVisibility(View.VISIBLE);
    }
    }
    else {
    if (mainView != null) {
    mainView.setVisibility(View.GONE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.GONE);
    }
    if (textView != null) {
    textView.setVisibility(View.GONE);
    }
    }

    /* Description */
    mainView = trackInfoView.findViewById(R.id.description_heading);
    // Description row; when shown it also restores the saved scroll offset.
    separatorView = trackInfoView.findViewById(R.id.description_line);
    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    visible = false;
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    visible = true;
    }
    if (visible) {
    if (mainView != null) {
    mainView.setVisibility(View.VISIBLE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.VISIBLE);
    }
    if (textView != null) {
    textView.setText(trackInfoDescription);
    textView.setVisibility(View.VISIBLE);

    /* Scroll description to saved location */
    final ScrollView scrollView =
        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null) {
    // Posted so the scroll runs after this call returns and the dialog content is in place,
    // reading trackInfoScrollY at that time.
    scrollView.post(new Runnable() {
    @Override
    public final void run() {
    scrollView.scrollTo(0, trackInfoScrollY);
    }
    });
    }
    }
    }
    else {
    if (mainView != null) {
    mainView.setVisibility(View.GONE);
    }
    if (separatorView != null) {
    separatorView.setVisibility(View.GONE);
    }
    if (textView != null) {
    textView.setVisibility(View.GONE);
    }
    }
    }
    }
    break;

  case GETTING_TRACK_INFO: /* Queue task to get track info */
    // No item means there is nothing to look up; the error path at the end handles that.
    final AudioItem requestedItem = currentItem;
    if (requestedItem != null) {

    /* If url was a stream, it is probably a shoutcast stream so make a more specific request */
    if (requestedItem.type.isLiveStream()) {
    // Streams get a stream metadata request only when the uri differs from lastBadHtml; otherwise
    // the dialog shows empty metadata at once.
    if (isNewBadHtml(requestedItem.uri)) {
    currentItem = requestedItem;
    // The callback keeps the requested item so the result can be shown for it.
    final StreamInfoTask.MetadataListener streamCallback = new Radio238108$15(this, requestedItem);
    final StreamInfoTask task = new StreamInfoTask(streamCallback);
    // Stored so cancel and onDestroy can stop it.
    infoTask = task;
    task.execute(requestedItem.uri);
    }
    else {
    showTrackInfo(requestedItem, TrackMetadata.empty());
    }
    break;
    }

    // Asset and remote tracks share one metadata callback.
    currentItem = requestedItem;
    final MetadataCallback callback = new Radio238108$16(this, requestedItem);

    /* Asset track */
    if (requestedItem.isAsset()) {
    // Asset tracks are read from the app's assets through a file descriptor.
    final AssetInfoTask task = new AssetInfoTask(callback);
    infoTask = task;
    try {
    String url = requestedItem.uri;
    final String folder = playlist.folder;
    // Example: folder "tracks" and uri "intro.mp3" give "tracks/intro.mp3"; an empty folder leaves
    // the uri unchanged.
    if (folder != null && !"".equals(folder)) { //NON-NLS
    url = folder + "/" + url; //NON-NLS
    }

    final AssetFileDescriptor descriptor = getAssets().openFd(url);
    task.execute(descriptor);
    } catch (final IOException ex) {
    ex.printStackTrace();
    // A missing asset clears the lookup state and posts the failure runnable instead of leaving
    // the spinner running.
    infoTask = null;
    currentItem = null;

    if (handler != null) {
    handler.post(new Radio238108$17(Radio238108.this, requestedItem));
    }
    }
    }
    else { /* Get track info from remote server */
    // Any other track is looked up at its uri.
    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
    infoTask = task;
    task.execute(requestedItem.uri);
    }
    break;
    }

    /* No item to get track info for */
    if (handler != null) {
    // The missing-item runnable is posted to the handler, and analytics records the error.
    handler.post(new Radio238108$18(Radio238108.this));
    }

    /* Analytics */
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int request,
      String[] permissions, int[] actions) {

    // Request codes 1 to 3 come from setAsSound and map to the same three RingtoneManager types; a
    // denial sets nothing.
    switch (request) {
    case 1: /* Requests permission for ringtones */
      if (actions.length > 0 && actions[0] == PackageManager.PERMISSION_GRANTED) {
        // Uses the stored index because the callback carries only the request code and results.
        setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2: /* Requests permission for notifications */
      if (actions.length > 0 && actions[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3: /* Requests permission for alarms */
      if (actions.length > 0 && actions[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    // Other request codes belong to the base class.
    default:
      super.onRequestPermissionsResult(request, permissions, actions);
      break;
    }

    // Cleared after every result, whether granted, denied or passed on.
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    /* Reload or expand playlist if expandable */
    if (playlistExpandable) {
    // Only an expandable list is refreshed on restart; ads are refreshed in the same case.
    AdManager.refresh();

    final PlaylistStatus status = Radio238108_PlaylistManager.getStatus(this);
    // An expanded list is expanded again; a saved one is reloaded if older than a day. Other
    // statuses do nothing.
    if (status == PlaylistStatus.EXPANDED) {
    refreshPlaylist();
    }
    else if (status == PlaylistStatus.SAVED) {
    loadPlaylist(DateUtils.DAY_IN_MILLIS); /* Max age of one day */
    }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change before the base class
    // answers.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    // Writes the dialog, status and refresh state that onCreate reads back under the same keys.
    super.onSaveInstanceState(outState);

    // Only a running lookup stores its item; onCreate then treats the missing key as no lookup.
    if (currentItem != null) {
    outState.putParcelable("GettingTrackInfo", currentItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The offset is read from the live scroll view only while the dialog is shown; otherwise the
    // last stored value is written only by onCreate's restore path.
    if (showingTrackInfo && trackInfoView != null) {
    final View scrollView = trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null) {
    trackInfoScrollY = scrollView.getScrollY();
    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Stored so onCreate can put the same text back into the title.
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reads the player type preference each time the screen starts.
    streamMode = PodcastPreferences.getPlayerType(this);

    /* Bind to audio service */
    if (!serviceBound && !bindRequested) {
      // Marked before binding so a second onStart during a pending bind does not bind again.
      bindRequested = true;
      final Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
      // The START intent names player type 3, the same value every playback request in this screen
      // sends.
      intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound unconditionally in onStop.
    bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

    /* Create service event receiver */
    if (audioReceiver == null) {

      /* Update UI elements that reflect player state */
      IntentFilter intentFilter =
          new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
      // Player state, now-playing text, position, track change and error broadcasts all go to one
      // receiver that filters by the active playlist.
      intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
      
      /* Show error */
      intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");

      // The default category matches intents that set it or no category at all.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
      // Registered with the local broadcast manager, so only broadcasts sent inside the app
      // arrive.
      broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    /* Create ring tone receiver */
    if (ringtoneReceiver == null) {

      /* Ringtone set results */
      IntentFilter intentFilter =
          new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Ringtone outcomes: set and error are both received and ignored.
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
      broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    /* Create playlist receiver */
    if (playlistReceiver == null) {

      /* Update ui when playlist status changes (load completed, expansion finished, etc.) */
      IntentFilter intentFilter = new IntentFilter(
          "com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_LOADED");
      // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
      intentFilter.addAction("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers are created once per start and nulled in onStop, so each start registers fresh
      // ones.
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
      broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    /* Set active state */
    refreshPlayerUi();
  }

  /**
   * Tears down what onStart set up, after saving an expandable playlist if the manager is not
   * already saving.
   */
  @Override
  protected void onStop() {
    super.onStop();

    /* Save playlist if it can be expanded and is not already being saved */
    if (playlistExpandable && !Radio238108_PlaylistManager.isSaving(this)) {
      // The manager saves the current instance, including the current track index.
      savePlaylist();
    }

    /* Stop syncing cache information */
    if (cacheTask != null) {
      // A running sync stops; the next cache bind starts a new one.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    /* Unbind audio service */
    if (serviceBound || bindRequested) {
      // Unbinding also cancels a bind still in progress, and both flags are cleared so onStart
      // binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Always unbinds because onStart always binds the cache service.
    unbindService(audioCacheServiceConnection);
    cacheBound = false;

    /* Unregister broadcast receivers */
    if (audioReceiver != null) {
      // Unregistered before the references are dropped so no broadcast reaches a stopped screen.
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

    if (timeCurrentView != null) {
      // Stops the elapsed-time chain while the screen is not visible; refreshPlayerUi restarts it.
      timeCurrentView.removeCallbacks(progressTicker);
    }
    /* Clear view references */
    trackTitleView = null;
    // Cleared so they are looked up again after restart.
    seekBar = null;

    /* Stop refresh progress indicator */
    hideRefreshAction();
  }

  /**
   * Receives the toolbar color: a saved color other than -1 also colors the player controls
   * background, and the original window color drives the icon and text colors.
   */
  @Override
  protected void onToolbarSwatchReady(int savedBaseColor, int originalWindowColor) {

    final int baseColor;
    if (savedBaseColor != -1) {
      baseColor = savedBaseColor;

      // Stored for the controls background set next.
      toolbarColor = baseColor;

      /* Set player controls color so that it matches content swatch */
      final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    // -1 here makes applyThemeColor derive colors from the toolbar theme.
    applyThemeColor(originalWindowColor);
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the SetRingtoneService outcomes; both actions are accepted without any change to the
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      /* Handle broadcast message */
      final String action = intent.getAction();
      if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Action is finished -- do nothing
      }
    
      else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
        // Error -- do nothing
      }
    }
  }
  
  /**
   * Receives the playlist manager's results. LOADED and EXPANDED replace the list with the
   * manager's current one, apply the repeat and shuffle modes, hand the list to the service and
   * show it again.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * LOADED and EXPANDED share the reconciliation steps; LOADED also saves the list and refreshes
     * the controls, while EXPANDED stops the refresh spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      /* Handle broadcast message */
      final String action = intent.getAction();
      if ("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the list is replaced, so it compares the service with the old list:
        // true when the service has no list or the same one.
        boolean startNew = false;
        if (audioService != null) {
          startNew = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }

        // The stored modes are read before the swap so the new list gets the stored defaults
        // rather than the manager's values.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist list = Radio238108_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          // The manager's current list becomes this screen's list; a null list leaves everything
          // unchanged.
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // adoptPlaylist runs before updateAdapter so autoplay there sees the service holding the
          // matching list.
          adoptPlaylist(playlist);
          updateAdapter();

          /* Save updated list */
          savePlaylist();
          // A service that had no list or this screen's old list is switched to the new one.
          if (startNew) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          /* Update player controls */
          refreshPlayerUi();

          /* Restart blink effect if this playlist is paused in the service */
          if ((audioService != null) && (isCurrentPlaylistActive())) {
            // A paused service restarts the blink, as in onServiceConnected.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the resource list is expanded instead.
        refreshPlaylist();
      }
      else if ("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean startNew = false;
        if (audioService != null) {
          startNew = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist list = Radio238108_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          // Same steps as LOADED without the save, since the expansion request already asked the
          // manager to save.
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist(playlist);
          updateAdapter();

          if (startNew) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs even when no list came back, so the spinner always stops.
        hideRefreshAction();
      }
      else if ("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Saved -- do nothing
      }
      else if ("com.jaldelix.bestradioapp.Radio238108.PlaylistManager.broadcast.ERROR".equals(action)) {

        /* Stop refresh indicator if expansion failed */
        final String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status name comes from the manager; only ERROR_EXPANDING changes the screen, by
          // stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {

          case ERROR_EXPANDING:
            hideRefreshAction();
            break;

          case ERROR_SAVING:
            break;

          case ERROR_LOADING:
            break;

          default: /* Don't care about other states */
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
  
  /**
   * Updates the player controls from AudioService broadcasts, ignoring all of them unless the
   * service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      /* Don't listen to messages for a different playlist */
      final String action = intent.getAction();
      if (!isCurrentPlaylistActive()) {
        return;
      }

      /* Handle broadcast message */
      if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {

        /* Set UI based on state */
        final String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
        // The player type extra is read but not used.
        intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

        // The state name must be a PlaybackState constant; valueOf throws on anything else,
        // including null.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // Preparing shows the new title and the pause button, stops any blink and resets elapsed
        // time to zero.
        case Preparing: /* Handle state change */
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);

          if (blinkTimer != null && timeCurrentView != null) {
            // The label is forced visible because the blink may have left it hidden.
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }

          /* Reset elapsed value */
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;

        // Stopped resets progress, shows play, stops the blink, and clears the title unless it is
        // already the idle text.
        case Stopped: /* Stopped */
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          /* Reset elapsed value */
          setTimeText("0:00");

          updatePlayPauseButtons(false);

          if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (statusText != null) {
            // The idle no_track text stays; any other title is emptied.
            if (!statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;

        case Playing: /* Playing */
          // Playing goes through refreshPlayerUi, which also restarts the ticker.
          refreshPlayerUi();

          updatePlayPauseButtons(true);

          if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;

        // Paused shows play and blinks the elapsed time until another state stops the blink.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTimer != null) {
            blinkTimer.start();
          }
          break;

        default:
          break;
        }

        /* Force list to update so that audio highlight is set */
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        // Every state change refreshes all rows so the playing highlight follows.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {

        /* Refresh seek and time labels */
        if (seekBar != null) {
          // The position extra defaults to 0 and is shown on the bar when it exists and always on
          // the label.
          final int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          final int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        /* Case 1: Set status text (not idle text) */
        String trackTitle = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
        // A non-empty text is kept unless the service is stopped and the current title is not the
        // idle text, in which case the title is cleared.
        if (trackTitle != null && trackTitle.length() != 0) {

          /* Clear the text if the player is stopped and the status text is not the idle text */
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }
        }

        /* Case 2: Show idle text */
        else {
          // Null or empty text shows the idle no_track text.
          trackTitle = getString(R.string.no_track);
        }

        setTrackTitle(trackTitle);
      }
      else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
        // Track change -- do nothing
      }
      else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message changes nothing.
        String error = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Background pass over the playlist that matches cache entries with files on disk and with the
   * service's current track, returning whether any entry changed so the list can be redrawn.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set before execute; the background work reads the playlist and both services through it.
     */
    Radio238108 activity;

    @Override
    protected final Object doInBackground(final Object[] values) {

      /* Sync the cache state of each playlist item */
      final Playlist currentPlaylist = activity.playlist;
      // Local copies keep the loop on the references it started with even if the fields change.
      final AudioService audioService = activity.audioService;
      boolean changed = false;
      // Needs both a playlist and the cache service; otherwise nothing is checked and false is
      // returned.
      if (currentPlaylist != null && activity.audioCacheService != null) {

        // Read once per pass; queued downloads start only while it allows.
        final boolean autoCacheAllowed = NetworkState.isDownloadAllowed();

        /* Get current track */
        if (audioService != null) {
          // Only when the service plays this same list does its current item count; otherwise an
          // empty item matches no row.
          final boolean syncing = currentPlaylist.isSameAs(audioService.getPlaylist());
          final AudioItem activeItem
              = syncing ? audioService.getCurrentItem() : AudioItem.empty();

          // Stops between items when cancelled, so onStop ends the pass early.
          final int totalCount = currentPlaylist.size();
          for (int ii = 0; ii < totalCount; ii++) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = currentPlaylist.getItem(ii);
            if (item == null) {
              continue;
            }
            final String trackUrl = item.uri;

            // Marks the row the service is playing, used for the status fixes below.
            final boolean isCurrent = item.isSameAs(activeItem);
            // Untracked uris have no cache entry and are skipped by the file checks.
            if (activity.audioCacheService.isTracked(trackUrl)) {

              final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
              // A flagged entry whose file is gone loses the flag.
              if (cacheItem.pinned) {
                // A flagged entry loses its flag when its file is gone.
                if (!activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(trackUrl, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A downloaded entry is flagged when its file exists and reset to NONE when it
                // does not; both count as a change.
                if (activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(trackUrl, true);
                }
                else {
                  activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              final CacheItem.CacheState status = cacheItem.state;
              // Queued entries start downloading while downloads are allowed, for downloadable
              // non-stream items only.
              if (autoCacheAllowed && status == CacheItem.CacheState.QUEUED) {

                /* Trigger download for items in queued state */
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              }

              else if (status == CacheItem.CacheState.PLAYING
                  || status == CacheItem.CacheState.STREAMING) {
                 // An entry still marked playing or streaming is set to STOPPED when its row is
                 // not the one being played.
                 if (!syncing || !isCurrent) { /* If no longer playing, make sure status is synced */
                   activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                   changed = true;
                 }
              }
            }

            /* If currently playing, make sure cache item matches */
            if (syncing && isCurrent) {
              // The playing row takes the service's state: STREAMING or PLAYING while playing,
              // PAUSED while paused, and no change otherwise.
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              }
              else if (audioService.isPaused()) {
                activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }

        /* No service: only sync file status */
        else {
          // Without a service only the file checks run; playback statuses stay untouched.
          final int totalCount = currentPlaylist.size();
          for (int ii = 0; ii < totalCount; ii++) {
            if (isCancelled()) {
              break;
            }

            final AudioItem item = currentPlaylist.getItem(ii);
            if (item == null) {
              continue;
            }

            final String trackUrl = item.uri;
            if (activity.audioCacheService.isTracked(trackUrl)) {

              final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
              if (cacheItem.pinned) {
                if (!activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(trackUrl, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(trackUrl, true);
                }
                else {
                  activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }

      }

      // Boxed as a Boolean for onPostExecute.
      return changed;
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {

      /* If cache state changed, refresh UI */
      final Boolean changed = (Boolean) result;
      // Redraws the list only when the pass changed something, was not cancelled and the list view
      // exists.
      if (!isCancelled() && changed && activity.playlistView != null) {
        final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
