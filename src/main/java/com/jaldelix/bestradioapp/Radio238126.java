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
 * Screen that lists one radio playlist, drives AudioService playback of it and offers track info,
 * sharing, caching and setting tracks as sounds from a context menu. It talks to the services
 * through bound connections, started intents and local broadcasts that are registered in onStart
 * and removed in onStop.
 */
public class Radio238126 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   // *********************************************************************************************
   // ** Member Variables
   // *********************************************************************************************
   /**
    * Reference to parent reachability tester, used in {@link #isParentReachable()}.
    */
   private static ParentReachability parentReachability = new ParentReachability();

   /**
    * Reference to audio playback service.
    */
   private AudioService audioService;

   /**
    * {@link BroadcastReceiver} used to receive broadcasts from the {@link AudioService}.
    */
   private AudioServiceReceiver audioReceiver;

   /**
    * Reference to Audio Cache service
    */
   private AudioCacheService audioCacheService;

   /**
    * Cache service connection state, used when binding service.
    */
   private boolean cacheBound;

   /**
    * Reference to receiver for activity to receive broadcasts from SetRingtoneService.
    */
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Reference to receiver for activity to receive broadcasts from PlaylistManager.
    */
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Reference to broadcast manager.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Reference to the task that refreshes Cache state; cancelled when the activity stops.
    */
   private CacheSyncTask infoTask;

   /**
    * View for track info dialog.
    */
   private View trackInfoView;

   /**
    * Saved scroll position of track info dialog when activity saves instance state.
    */
   int trackInfoScrollY;

   /**
    * Saved title when activity saves instance state.
    */
   String trackInfoTitle;

   /**
    * Saved album when activity saves instance state.
    */
   String trackInfoAlbum;

   /**
    * Saved artist when activity saves instance state.
    */
   String trackInfoArtist;

   /**
    * Saved year when activity saves instance state.
    */
   String trackInfoYear;

   /**
    * Saved Shoutcast metadata when activity saves instance state.
    */
   String trackInfoShoutcast;

   /**
    * Saved description when activity saves instance state.
    */
   String trackInfoDescription;

   /**
    * The item whose track info is being fetched.
    */
   AudioItem pendingItem;

   /**
    * The track info task that is in progress.
    */
   TrackInfoTask pendingTask;

   /**
    * Last stream URL that is known not to provide track information from a Shoutcast server's 7.html file.
    */
   volatile String lastBadHtml;

   /**
    * Whether the current playlist can be expanded.
    */
   private boolean playlistExpandable;

   /**
    * Whether the current activity should begin playback automatically.
    */
   private boolean autoPlayOnStart;

   /**
    * Whether the activity is preparing to return its instance state at its next configuration change.
    */
   private boolean retainingInstance;

   /**
    * The playlist that is loaded for the current activity. It is compared with the audio service's
    * playlist to check whether this activity's playlist is the one being played.
    */
   private Playlist playlist;

   /**
    * Task reference that is cleared when the cache service disconnects.
    */
   private AsyncInfoTask cacheTask;

   /**
    * The type of player that was last chosen for this activity. This may have a new value after calling
    * {@link #onStart}.
    */
   private PlayerType playerMode = PlayerType.STREAM;

   private static boolean analyticsEnabled = true;

   /**
    * Refresh menu item, which shows progress while the playlist is refreshed. Gets re-set each time the
    * options menu is re-created.
    */
   private MenuItem refreshMenuItem;

   /**
    * Whether to start the progress animation when the options menu is re-created.
    */
   private boolean refreshInProgress;

   /**
    * Whether to make the 'Refresh' action available.
    */
   private boolean needsRefreshAction;

   /**
    * Whether the track info dialog is showing.
    */
   boolean showingTrackInfo;

   /**
    * UI element displaying current time position.
    */
   private TextView currentTimeView;

   /**
    * UI element displaying currently playing track's name.
    */
   private TextView titleView;

   /**
    * Last string assigned to the current title TextView.
    */
   private String statusText;

   /**
    * Play button, shown while not playing.
    */
   private ImageButton playButton;

   /**
    * Pause button, shown while playing.
    */
   private ImageButton pauseButton;

   /**
    * Stop button.
    */
   private ImageButton stopButton;

   /**
    * The seekbar that shows how far into a track a stream has been played.
    */
   private SeekBar seekBar;

   /**
    * Linear layout that manages the recycler view's children.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Recycler view that displays the playlist.
    */
   protected RecyclerView playlistView;

   /**
    * Index used to build the fallback share text.
    */
   int appNameResId = -1;

   /**
    * The request code of the pending permission request.
    */
   private int pendingRequestCode = -1;

   /**
    * The playlist index of the item that waits for a permission to be set as a sound.
    */
   private int pendingRequestArg = -1;

   /**
    * Reference to the current Toast, used to prevent Toasts from being spammed. Gets created when
    * {@link #showToast(String)} is called the first time.
    */
   private Toast toast = null;

   /**
    * Theme colors, assigned to objects in the layout.
    */
   private int primaryColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

   /**
    * Background color of the music controls.
    */
   private int toolbarColor;

   /**
    * Whether the audio service is currently bound.
    */
   private boolean serviceBound = false;

   /**
    * Whether the audio service is in the process of binding.
    */
   private boolean serviceBinding = false;

   /**
    * Whether setting a track as ringtone is enabled.
    */
   private boolean ringtoneEnabled = false;

   /**
    * Whether setting a track as notification sound is enabled.
    */
   private boolean notificationEnabled = false;

   /**
    * Whether setting a track as alarm sound is enabled.
    */
   private boolean alarmEnabled = false;

   /**
    * Whether sharing a track is enabled.
    */
   private boolean shareEnabled = false;

   /**
    * Whether the share item is in the visible menu.
    */
   private boolean shareVisible = false;

   /**
    * The current display state of the current time view while it blinks.
    */
   private boolean blinkState = false;

   /**
    * Connection to the audio service.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The service instance is read from the ServiceBinder's reference. The null checks below
         // cover a reference that yields null; in that case nothing is synchronised or played.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         updateNowPlayingUi();
         // A paused service on this playlist restarts the blinking of the time view. The broadcast
         // receiver stops the blinking again on Preparing, Playing and Stopped.
         if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         // If the service already holds a non-empty playlist that is the same list, the activity
         // adopts the service's instance so both share one current index and state. An empty or
         // missing service playlist is replaced by this activity's playlist. A different non-empty
         // playlist in the service is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // An explicit track index from the launching intent wins over autoPlayOnStart. Both
            // are reset after one use so a later reconnection does not start playback again, and
            // the return skips the autoPlayOnStart branch.
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean canAutoPlay = audioService.isStopped() == true || (audioService.isPaused() == true && isSamePlaylist == false);
            if (autoPlayTrackIndex >= 0) {
               if (canAutoPlay) {
                  playTrack(autoPlayTrackIndex);
               }
               autoPlayTrackIndex = -1;
               autoPlayOnStart = false;
               return;
            }
            if (autoPlayOnStart) {
               if (canAutoPlay) {
                  playTrack(0);
               }
               autoPlayOnStart = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Connection to the audio cache service.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         // The cache service is told which files hold the cache state for all audio and for this
         // playlist.
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.loadFile("Radio238126_cache.dat");
         infoTask = new CacheSyncTask();
         infoTask.activity = Radio238126.this;
         infoTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // The pending cacheTask reference is dropped together with the connection.
         cacheTask = null;
      }
   };

   /**
    * Task that makes the {@link #currentTimeView} blink while playback is paused.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick shows the view when blinkState is set and then flips the flag, so visible and
         // invisible alternate.
         if (currentTimeView != null) {
            currentTimeView.setVisibility((blinkState? View.VISIBLE : View.INVISIBLE));
            blinkState = ! blinkState;
         }
      }
   });

   /**
    * Task that updates seek bar and time text view to show current position in the playing track.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reposts itself every 1000 ms only while the service plays. A position of -1 shows
         // "0:00".
         if (audioService != null) {
					 if (seekBar != null) {
						 int pos = audioService.getPosition();
						 if (pos != -1) {
							 seekBar.setProgress(pos);
							 setTimeText(TimeFormatter.format(pos));
						 }
						 else {
							 seekBar.setProgress(pos);
							 setTimeText("0:00");
						 }
						 if (audioService.isPlaying()) {
							 seekBar.postDelayed(progressUpdater, 1000);
						 }
					 }
					 else {
						 int pos = audioService.getPosition();
						 if (pos != -1) {
							 setTimeText(TimeFormatter.format(pos));
						 }
						 else {
							 setTimeText("0:00");
						 }
						 if (audioService.isPlaying()) {
							 currentTimeView.postDelayed(progressUpdater, 1000);
						 }
					 }
         }
      }
   };

   /**
    * Handler used to post UI work for the track info dialogs.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation when the activity was created.
    */
   private int screenRotation = -1;

   /**
    * If &gt;= 0, the index of the track to play once the playlist and the audio service are ready.
    */
   private int autoPlayTrackIndex = -1;

   // *********************************************************************************************
   // ** Public Instance Methods
   // *********************************************************************************************

   /**
    * Indicate whether this activity implements any custom theme for the action bar.
    *
    * @return {@code false} to indicate that the system-wide theme should be used.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio238126_activity_title);
   }

   /**
    * Get the activity type used for analytics event tracking.
    *
    * @return The event group to assign this section to.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * Return the full names of the parent classes, in order.
    *
    * @return a String array containing the full names of the class's parents.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Indicate whether this activity is an in-app detail view.
    *
    * @return {@code false}, this activity is not a detail view.
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Indicate whether the activity's parent Activity is reachable.
    *
    * @return {@code true} if the parent can be reached.
    */
   @Override
   protected boolean isParentReachable() {
      return this.parentReachability.isReachable(this, "material");
   }

   /**
    * Indicate whether the activity's toolbar is enabled.
    *
    * @return {@code true}, the toolbar is always enabled.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Handles the return from the system's write settings screen.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the one requestWriteSettingsPermission passes to the settings screen. On
      // return, the pending sound is set when settings are now writable and both pending values
      // are still held. When settings are still not writable, both values are cleared.
      switch (requestCode) {
         case 50: {
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                  setSoundWithPermission(pendingRequestCode, pendingRequestArg);
               }
            }
            else {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
         }
         break;
         default: {
         }
         break;
      }

      // Every result, code 50 included, is also passed to the superclass.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Called when the activity receives a back-button event.
    */
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles clicks on the playback controls.
    *
    * @param view The view that was the target of the click.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // Play hands this activity's playlist to the service every time, even when the service
         // held another one. It starts the current index, or 0 when there is no playlist.
         if (id == R.id.play) {
            // When the play button is clicked, the playlist is always assigned to the
            // audio service.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, Radio238126.this, audioService.getClass());
               intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio238126");
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, Radio238126.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Radio238126.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying() == true) {
               Intent intent = new Intent(audioService.getPrevAction(), null, Radio238126.this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Radio238126.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlaylistPlaying() == true) {
               Intent intent = new Intent(audioService.getNextAction(), null, Radio238126.this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Radio238126.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Shuffle switches between SEQUENTIAL and SHUFFLE, starting from the mode
            // getShuffleState returns.
            Playlist.ShuffleMode mode = getShuffleState();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatState();
            switch (mode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               }
               break;
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               }
               break;
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               }
               break;
               default: {
               }
               break;
            }
         }
      }
   }

   /**
    * Handles a selection in a playlist item's context menu. The group id of the menu item selects the
    * action and the item id is the playlist index.
    *
    * @param item The {@link MenuItem} being selected.
    * @return {@code true} if the menu item handled the event, {@code false} otherwise.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Context menu items carry the playlist index as their item id and the action as their group
      // id, as set up in onCreateContextMenu. An id of -1 carries no index and goes to the
      // superclass.
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      // Group 6 only stores the item and opens dialog 3; the fetch itself starts in
      // onPrepareDialog.
      if (groupId == 6) { // track info
         if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
               track.type.isLiveStream();
               pendingItem = track;
               showDialog(3);
            }
         }
         return true;
      }
      switch (groupId) {
					 // Setting a sound needs two grants. Writing system settings is asked for
					 // through the settings screen, and storage is then asked for in
					 // setSoundWithPermission. The request code (1, 2 or 3) and the index stay in
					 // the pending fields until one of the callbacks finishes.
					 case 1: // ringtone
						 if (ringtoneEnabled) {
							 if (canWriteSettings()) {
								 setSoundWithPermission(1, index);
								 return true;
							 }
							 requestWriteSettingsPermission(1, index);
							 return true;
						 }
						 // A disabled action falls through to the break and is still reported as
						 // handled at the end.
						 break;
					 case 2: // notification
						 if (notificationEnabled) {
							 if (canWriteSettings()) {
								 setSoundWithPermission(2, index);
								 return true;
							 }
							 requestWriteSettingsPermission(2, index);
							 return true;
						 }
						 break;
					 case 3: // alarm
						 if (alarmEnabled) {
							 if (canWriteSettings()) {
								 setSoundWithPermission(3, index);
								 return true;
							 }
							 requestWriteSettingsPermission(3, index);
							 return true;
						 }
						 break;
					 // Sharing sends plain text through ACTION_SEND. A missing playlist or item
					 // shows a message and sends nothing.
					 case 4: // share
						 if (shareEnabled) {
							 Intent shareIntent = null;
							 if (playlist != null) {
								 AudioItem track = playlist.getItem(index);
								 if (track != null) {
									 String trackName = listeningToText(track);
									 if (trackName.length() == 0) {
										 // An empty text falls back to listening_to built with the
										 // app name for appNameResId.
										 trackName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
									 }
									 shareIntent = new Intent("android.intent.action.SEND");
									 shareIntent.setType("text/plain");
									 shareIntent.putExtra("android.intent.extra.TEXT", trackName);
								 }
								 else {
									 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								 }
							 }
							 else {
								 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							 }
							 if (shareIntent != null) {
								 startActivity(shareIntent);
								 return true;
							 }
						 }
						 break;
					 // Download-and-play applies only to playable items that are not streams. The
					 // download gets a PendingIntent that later starts AudioService's PLAY action
					 // for this index. It carries the playlist id, the manager prefix, the title
					 // when it is not empty, and a second PendingIntent that reloads the playlist
					 // file.
					 case 11: { // download and play
						 if (playlist != null) {
							 AudioItem track = playlist.getItem(index);
							 if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
								 int requestCode = RequestCodes.next();
								 String trackTitle = track.title;
								 Intent actionIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
								 actionIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
								 actionIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
								 if (playlist != null) {
									 actionIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
								 }
								 actionIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238126_PlaylistManager.getActionPrefix());
								 if (trackTitle != null && !trackTitle.isEmpty()) {
									 actionIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", trackTitle);
								 }
								 Intent loadPlaylistIntent = Radio238126_PlaylistManager.createLoadIntent(this, "Radio238126_playlist.json");
								 // Each PendingIntent takes its own code from RequestCodes.next().
								 // With flags 0, Android returns an existing PendingIntent whose
								 // request code and intent match, and that PendingIntent keeps its
								 // old extras. Distinct codes stop one track's extras from being
								 // reused for another.
								 actionIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
								 PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
								 if (playbackIntent != null) {
									 // With the cache service bound, the download starts directly.
									 // Otherwise the same request goes out as an AudioCache
									 // DOWNLOAD intent carrying the URL, the autoplay flag and the
									 // PendingIntent.
									 if (audioCacheService != null) {
										 audioCacheService.startDownload(track.uri, false, true, playbackIntent);
									 }
									 else {
										 Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										 serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
										 serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
										 serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playbackIntent);
										 startService(serviceIntent);
									 }
								 }
								 else {
									 // A null PendingIntent ends the action with a message and
									 // without analytics.
									 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									 return true;
								 }
								 getEventName();
								 getActivityTitleForAnalytics();
								 Analytics.trackEvent("Radio", "Play", "Radio238126");
							 }
						 }
						 // The event is reported as handled even when the item cannot be
						 // downloaded, so no other handler receives it.
						 return true;
					 }
					 case 12: { // download
						 if (playlist != null) {
							 AudioItem track = playlist.getItem(index);
							 if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
								 if (audioCacheService != null) {
									 audioCacheService.downloadFile(track.uri);
								 }
								 else {
									 Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									 serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
									 serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
									 startService(serviceIntent);
								 }
								 return true;
							 }
						 }
						 return true;
					 }
					 // Cancelling a download needs the bound cache service; without it nothing
					 // happens.
					 case 13: { // cancel download
						 if (playlist != null && audioCacheService != null) {
							 AudioItem track = playlist.getItem(index);
							 if (track != null) {
								 audioCacheService.cancelDownload(track.uri);
							 }
						 }
						 return true;
					 }
					 // Groups 14 and 15 both start playback of the index.
					 case 14:
					 case 15: // play
						 playTrack(index);
						 getEventName();
						 getActivityTitleForAnalytics();
						 Analytics.trackEvent("Radio", "Play", "Radio238126");
						 return true;
					 // Pause and stop act on the service only when it plays this playlist and the
					 // index is the item being played. Otherwise the event is still reported as
					 // handled.
					 case 16: { // pause
						 if (audioService != null && playlist != null) {
							 boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							 if (isSamePlaylist) {
								 audioService.playerType = 3;
								 audioService.setAutoPlay(false);
								 Intent intent = new Intent(audioService.getPauseAction(), null, Radio238126.this, audioService.getClass());
								 startService(intent);
								 return true;
							 }
						 }
					 }
					 break;
					 case 17: { // stop
						 if (audioService != null && playlist != null) {
							 boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							 if (isSamePlaylist) {
								 audioService.playerType = 3;
								 audioService.setAutoPlay(false);
								 Intent intent = new Intent(audioService.getStopAction(), null, Radio238126.this, audioService.getClass());
								 startService(intent);
								 return true;
							 }
						 }
					 }
					 break;
					 // Rewind resets the player only for the item being played. In both cases the
					 // cached progress for that URL goes back to 0 when the cache service is
					 // bound, and the list is redrawn.
					 case 18: { // rewind
						 if (audioService != null && playlist != null) {
							 boolean reset = false;
							 boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							 if (isSamePlaylist) {
								 audioService.playerType = 3;
								 audioService.setAutoPlay(false);
								 audioService.stopPlayback();
								 if (audioCacheService != null) {
									 audioCacheService.setProgress2(playlist.getUri(index), 0);
								 }
								 reset = true;
							 }
							 else if (audioCacheService != null) {
								 audioCacheService.setProgress2(playlist.getUri(index), 0);
								 reset = true;
							 }
							 if (reset) {
								 RecyclerView.Adapter adapter = playlistView.getAdapter();
								 if (adapter != null) {
									 adapter.notifyDataSetChanged();
									 return true;
								 }
							 }
						 }
					 }
					 break;
					 // Deleting uses the bound cache service when there is one, and otherwise a
					 // DELETE intent carrying the URL.
					 case 19: { // delete cached file
						 if (playlist != null) {
							 AudioItem track = playlist.getItem(index);
							 if (track != null) {
								 if (audioCacheService != null) {
									 audioCacheService.deleteCachedFile(track.uri);
									 return true;
								 }
								 Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								 serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
								 startService(serviceIntent);
								 return true;
							 }
						 }
					 }
					 break;
					 default:
						 // Group ids not handled here go to the superclass.
						 return super.onContextItemSelected(item);
				 }
      // Every handled group that breaks out of the switch still reports the event as consumed.
      return true;
    }

   /**
    * Called by the activity framework when the activity is created.
    *
    * @param savedInstanceState A {@link Bundle} containing information saved when the instance
    * is destroyed.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
			setToolbarTitle(R.string.Radio238126_activity_title);


      // The controls stub is inflated with radio_controls. An inflated id of View.NO_ID lets
      // the inflated root keep the id from its own layout.
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}

         //configure the playback controls
			playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			stopButton = (ImageButton) findViewById(R.id.stop);
			if (stopButton != null) {
				stopButton.setOnClickListener(this);
			}

         playlistView = (RecyclerView)findViewById(R.id.recycler);
         // use this setting to improve performance if you know that changes
         // in content do not change the layout size of the RecyclerView
         playlistView.setHasFixedSize(true);
         // use a linear layout manager
         layoutManager = new LinearLayoutManager(this);
				 playlistView.setLayoutManager(layoutManager);

      // The app name is picked once per instance and is used only for the share fallback text.
      if (appNameResId == -1) {
         appNameResId = AppUtils.getDefaultIndex(this);
      }

      // whether a track info dialog was showing or being fetched
      boolean trackInfoRestored;
      // Track-info state comes back from the bundle keys written in onSaveInstanceState.
      // trackInfoRestored becomes true when the dialog was showing or a fetch was still pending.
      if (savedInstanceState != null) {
         trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoRestored;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoRestored = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // A saved status text is shown again at once, before the service reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTitleText(statusText);
         }

         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoRestored = false;
      }

      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // AutoPlayTrack defaults to -1, which means no explicit track.
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Playback starts by itself only on a fresh launch that did not come from the notification.
      // Recreation and notification taps leave playback as it is.
      autoPlayOnStart = (savedInstanceState == null && fromNotification == false);

      // When the playlist manager is not loading, an expandable playlist is read from its saved
      // file, while a fixed playlist is built at once from the track resources.
      if (Radio238126_PlaylistManager.isLoading(Radio238126.this) == false) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio238126_track_types, R.array.Radio238126_track_files);
         if (playlistExpandable == true) {
            needsRefreshAction = true;
            // The saved file may be up to 86,400,000 ms old (24 × 60 × 60 × 1000, one day). 0 is
            // passed instead when track info was showing or being fetched.
            long maxAgeMillis = (showingTrackInfo == false && trackInfoRestored == false
               ? DateUtils.DAY_IN_MILLIS : 0L);
            loadPlaylistFile(maxAgeMillis);
         }
         else {
            // The fixed playlist is built with the same storage key, modes and owner class that
            // expandPlaylist uses.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio238126.this);
            expander.folder = "Radio238126/radio_playlist_813003_740234_238126";
            expander = expander.addTracks(this, R.array.Radio238126_track_files,
                                     R.array.Radio238126_track_titles, R.array.Radio238126_track_descriptions,
                                     R.array.Radio238126_track_types);
						expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
						expander.shuffleMode = getShuffleState();
						expander.repeatMode = getRepeatState();
						expander.id = getClass().getName();

            playlist = expander.build();
            updatePlaylistView();
         }
      }
      else {
         // While the manager is already loading, the flags are computed only on a fresh start,
         // since restored flags came from the bundle. An expansion in progress shows the refresh
         // animation.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238126_track_types,
               R.array.Radio238126_track_files);
            needsRefreshAction = playlistExpandable;
         }
         if (Radio238126_PlaylistManager.isExpanding(Radio238126.this) == true) {
            startRefreshAnimation();
         }
      }
      // Enable control of volume that affects currently playing stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

      final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         screenRotation = display.getRotation();
      }
			// -1 makes applyToolbarColors take the colour from the toolbar theme.
			applyToolbarColors(-1);
   }

   /**
    * Create the specified dialog, or delegate to the superclass if this activity does not handle it.
    *
    * @param id The ID of the dialog to create.
    * @return The requested dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         // Dialog 2 shows the collected track info. Both the button and a cancel clear
         // showingTrackInfo, so the dialog is not shown again after recreation.
         case 2: { //track information
            trackInfoView = LayoutInflater.from(Radio238126.this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(Radio238126.this))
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
         break;
         // Dialog 3 is the progress shown while track info is fetched. Cancelling it cancels the
         // running task and removes the dialog; with no task running, the cancel only closes it.
         case 3: { //fetching track information
            ProgressDialog progressDialog = new ProgressDialog(Radio238126.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                     }
                  }
               });
            dialog = progressDialog;
         }
         break;
         default: {
            dialog = super.onCreateDialog(id);
         }
         break;
      }
      return(dialog);
   }

   /**
    * Called when creating the options menu for this Activity.
    *
    * @param menu The Menu that will be used to populate the options menu items.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is forced into the action bar when shareVisible is set, and removed from
      // the menu otherwise.
      if (shareVisible == true) {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

   				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   				item.setIcon(R.drawable.ic_share_black_24dp);
   			}

      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needsRefreshAction == true) {
         // The refresh item is looked up again for each new menu, because the old reference
         // belongs to the previous menu. A refresh requested before the menu existed starts its
         // animation now.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress == true) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return(super.onCreateOptionsMenu(inflater, menu, true));
   }

   /**
    * Receive a callback for delayed ad load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(Radio238126.this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Called just before the activity is destroyed.
    */
   @Override
   protected void onDestroy() {
      // A running track-info task is cancelled and both pending references are dropped.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Called when the user selects an item from the Options Menu.
    *
    * @param item The {@link MenuItem} that was selected.
    * @return true if the item was handled, false otherwise.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
               Toast.makeText(Radio238126.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
         }
         break;
         case R.id.share: {
            Intent shareIntent = null;
            String trackName = "";
            // Sharing prefers the service's now-playing text while the service is active, skipping
            // the no_track placeholder, and appends the current item's URL after a space. Without
            // an active service, the playlist's current item is used. With nothing at all, the
            // app name fills the text.
            if (audioService != null && audioService.isActive() == true) {
               String serviceText = audioService.getNowPlayingText();
               if (serviceText != null && serviceText.length() > 0 && serviceText.equals(getString(R.string.no_track)) == false) {
                  trackName = getString(R.string.listening_to, serviceText);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (currentItem.hasShareableUri()) {
                     if (trackName.length() > 0) {
                        trackName += " ";
                     }
                     trackName += currentItem.uri;
                  }
               }
            }
            else {
               if (playlist != null) {
                  int current = playlist.getCurrentIndex();
                  if (current != -1) {
                     AudioItem currentItem = playlist.getCurrentItem();
                     trackName = listeningToText(currentItem);
                  }
               }
            }
            if (trackName.length() == 0) {
               trackName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", trackName);
            startActivity(shareIntent);
            result = true;
         }
         break;
         // Shuffle items leave result false, so the superclass also receives the selection.
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
         }
         break;

         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
         }
         break;

         case R.id.repeat_mode_off: {
            // Repeat items count as handled only when there is a playlist; without one, the
            // superclass gets them.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            else {
               result = false;
            }
         }
         break;

         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            else {
               result = false;
            }
         }
         break;

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            else {
               result = false;
            }
         }
         break;

         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Radio238126.this, audioService.getClass());
               startService(intent);
            }
            result = true;
         }
         break;

				 case R.id.refresh: {
					 // Saving first keeps the list position, which updatePlaylistView reads back
					 // when the expanded playlist arrives.
					 savePlaybackState();
					 expandPlaylist();
					 getEventName();
					 getActivityTitleForAnalytics();
					 Analytics.trackEvent("Radio", "Refresh", "Radio238126");
					 Analytics.trackEvent("Radio", "Refresh", null);
					 result = true;
				 }
				 break;
      }
      if (result == false) {
         result = super.onOptionsItemSelected(item) == true;
      }
      return(result);
   }

   /**
    * Called by the activity framework when the activity no longer has focus, but has not been stopped yet.
    */
   @Override
   protected void onPause() {
      super.onPause();

			// The list position and playlist state are saved on every pause.
			savePlaybackState();

      // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the next
      // onPause.
      retainingInstance = false;
   }

   /**
    * Prepare the specified dialog for display.
    *
    * @param id The ID of the dialog being prepared.
    * @param dialog The {@link Dialog} instance being prepared.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: //track information
            // Dialog 2 is filled only while showingTrackInfo is set and the view has been
            // inflated. Each empty field hides its heading, divider line and text.
            if (showingTrackInfo == true && trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty title shows track_has_no_title instead.
                  if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
                  else {
                     textView.setText(trackInfoTitle);
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                  // No artist text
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
               else {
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

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
               else {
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

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
               else {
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

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                  // No Shoutcast metadata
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
               else {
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

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                  // No description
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
               else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted so it runs after layout. trackInfoScrollY holds the
                        // offset saved in onSaveInstanceState and is 0 for newly fetched info.
                        scrollView.post(new Runnable() {
                              @Override
                              public void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                     }
                  }
               }
            }
            break;

         case 3: //fetching track information
            // onPrepareDialog runs on every showDialog(3), and each run starts one fetch for
            // pendingItem. Streams use StreamInfoTask unless the URL is lastBadHtml, in which case
            // empty metadata is shown at once. Local files are read from the assets, and other
            // items use RemoteTrackInfoTask.
            if (pendingItem != null) {
               final AudioItem item = pendingItem;
               if (item.type.isLiveStream() == true) {
                  // isNewBadHtml is also false for a null URL, so a stream without a URL goes
                  // straight to empty info.
                  if (isNewBadHtml(item.uri) == true) {
                     pendingItem = item;
                     StreamInfoTask.MetadataListener listener = new StreamInfoTask.MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata meta) {
                           if (meta == TrackMetadata.empty()) {
                              lastBadHtml = item.uri;
                           }
                           showTrackInfo(item, meta, null);
                        }
                     };
                     StreamInfoTask task = new StreamInfoTask(listener);
                     pendingTask = task;
                     task.execute(item.uri);
                  }
                  else {
                     showTrackInfo(item, TrackMetadata.empty(), null);
                  }
               }
               else {
                  pendingItem = item;
                  MetadataCallback listener = new MetadataCallback() {
                     @Override
                     public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(item, TrackMetadata.empty(), trackInfo);
                     }
                  };
                  if (item.isAsset() == true) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     pendingTask = task;
                     try {
                        // Asset paths join the playlist folder and the item URL with "/", so
                        // folder "audio" and URL "a.mp3" give "audio/a.mp3". An empty or null
                        // folder leaves the URL unchanged.
                        String uri = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && "".equals(folder) == false) {
                           uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor asset = Radio238126.this.getAssets().openFd(uri);
                        task.execute(asset);
                     }
                     catch (IOException ex) {
                        // An asset that cannot be opened clears the pending fetch and shows the
                        // info with empty metadata. The dialog removal is posted rather than done
                        // inside onPrepareDialog.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, TrackMetadata.empty(), null);
                                 }
                              });
                        }
                     }
                  }
                  else {
                     RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                     pendingTask = task;
                     task.execute(item.uri);
                  }
               }
            }
            else {
               // Without a pending item, the progress dialog is removed on a later loop turn and
               // the error is counted.
               if (handler != null) {
                  handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(3);
                        }
                     });
               }
               Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;

         default:
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      return(super.onPrepareOptionsMenu(menu));
   }

   /**
    * Callback for when a permissions request has been granted or denied.
    *
    * @param requestCode  The request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
    * @param permissions The requested permission.
    * @param grantResults The user's permission grant choices.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1, 2 and 3 become sound types 1, 2 and 4, as in getSoundTypeName. A denied or empty
      // result does nothing. The pending values are cleared for every code, including codes passed
      // to the superclass.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setMediaAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setMediaAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setMediaAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
         }
         break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * Called by the activity framework when the activity is becoming visible after being stopped.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists are refreshed on restart. An EXPANDED status expands again from
      // the resources; a SAVED status reloads the file if it is up to one day old.
      if (playlistExpandable == true) {
         AdManager.refresh();

         PlaylistStatus status = Radio238126_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
         }

      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return(super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * Save any custom data to the bundle.
    *
    * @param outState A {@link Bundle} to save the instance data to.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

			// These keys must match the ones read in onCreate. A pending item is saved so that its
			// fetch starts again after recreation.
			if (pendingItem != null) {
				outState.putParcelable("GettingTrackInfo", pendingItem);
			}
			outState.putString("LastBad7Html", lastBadHtml);
			outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read only while the dialog shows. Otherwise the key is not written
      // and onCreate falls back to 0.
      if (showingTrackInfo == true && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needsRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Called by the activity framework when the activity is becoming visible to the user.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerMode = PodcastPreferences.getPlayerType(this);
      // serviceBinding blocks a second bindService while the first connection is still pending.
      // Both flags are reset in onStop after unbinding.
      if (serviceBound == false && serviceBinding == false) {
         serviceBinding = true;
         Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is registered only when none exists. onStop unregisters and clears them, so
      // each start registers each receiver once.
      if (audioReceiver == null) { //get information from audio service
         IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {//get information from SetRingtoneService
         IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) { // get information from Playlist manager
         IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.ERROR");

         filter.addCategory("android.intent.category.DEFAULT");

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Refreshes the controls from a service reference that is already held; without one it does
      // nothing.
      updateNowPlayingUi();
   }

   /**
    * Called by the activity framework when the activity is no longer visible to the user.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // The playlist is saved on stop unless the manager is already saving it.
      if (playlistExpandable == true) {
         if (Radio238126_PlaylistManager.isSaving(Radio238126.this) != true) {
            savePlaylistFile();
         }
      }
      // This cancel ends a running CacheSyncTask, whose loop checks isCancelled.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      // Unbinding clears both flags so that the next onStart binds again.
      if (serviceBound == true || serviceBinding == true) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      unbindService(cacheConnection);
      cacheBound = false;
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
     if (currentTimeView != null) {
        currentTimeView.removeCallbacks(progressUpdater);
     }
     // The title view and the seek bar are looked up again after the next start.
     titleView = null;
     seekBar = null;
     if (blinker != null) {
        blinker.stop();
     }

     stopRefreshAnimation();
   }

   /**
    * Called when the toolbar colors are ready.
    *  @param swatchColor The background color of the toolbar, or -1 if there is none.
    * @param titleColor The title color of the toolbar.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
      // -1 means no swatch: the panel keeps its colour, but the title colour is still applied.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout llPanel = (LinearLayout) this.findViewById(R.id.music_controls);
         if (llPanel != null) {
            llPanel.setBackgroundColor(toolbarColor);
         }
      }
			applyToolbarColors(titleColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Set the activity's XML-based content view.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   // *********************************************************************************************
   // ** Internal Instance Methods
   // *********************************************************************************************

   /**
    * Indicates whether the URL differs from the last URL known not to provide 7.html track information.
    *
    * @param url The stream URL to query for Shoutcast metadata.
    * @return {@code true} if the URL is not null and not the last bad URL, {@code false} otherwise.
    */
   private boolean isNewBadHtml(String url) {
      // True for any URL that differs from lastBadHtml. A null URL gives false, and while
      // lastBadHtml is null every non-null URL gives true.
      return (url != null && url.equals(lastBadHtml) == false);
   }

   /**
    * Indicates whether the cache file at the given path exists.
    *
    * @param filePath The cache file name.
    * @return {@code true} if the cache service is available and the file exists.
    */
   private boolean isCachedFileAvailable(String filePath) {
      // Needs the bound cache service to turn the stored name into a path. An empty or null name
      // counts as missing.
      return audioCacheService != null && filePath != null && filePath.length() > 0
         && new File(audioCacheService.getFilePath(filePath)).exists();
   }

   /**
    * Sets the playlist item as a sound once the storage permission is granted, asking for it first if needed.
    *
    * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
    * @param idx The index of the item in the playlist.
    */
   private void setSoundWithPermission(int requestCode, int idx) {
      final String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
      // Code and index are stored before any dialog so that the permission callbacks can finish
      // the action.
      pendingRequestCode = requestCode;
      pendingRequestArg = idx;
      // Without the storage permission, a rationale dialog is shown first when the system asks for
      // one. Its positive button requests the permission with the stored code. A negative answer
      // or a cancel drops the pending action.
      if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
         // Show an explanation to the user before requesting the permission again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) == true) {
            String rationalString = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE: {
                        // Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(Radio238126.this, permissions, pendingRequestCode);
                     }
                     break;
                     case Dialog.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                     }
                     break;
                     default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                     }
                     break;
                  }
               }
            };
            showPermissionDialog(rationalString, listener, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                  }
               });
            return;
         }
         ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
      else {
         // With the permission already held, the sound is set at once: code 1 gives type 1, code 2
         // gives type 2, and code 3 gives type 4. Other codes do nothing.
         switch (requestCode) {
            case 1: {
               setMediaAsSound(idx, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
               setMediaAsSound(idx, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
               setMediaAsSound(idx, RingtoneManager.TYPE_ALARM);
            }
            break;
            default: {
            }
            break;
         }
         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file.
    *
    * @param maxAgeMillis The maximum age (in milliseconds) of the saved playlist file.
    */
   private void loadPlaylistFile(final long maxAgeMillis) {
      // The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
      // and PLAYLIST_NOT_LOADED makes the activity expand the playlist from the resources.
      Intent loadIntent = new Intent("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.LOAD", null, Radio238126.this,
                                     Radio238126_PlaylistManager.class);
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238126_playlist.json");
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Shows the track info dialog, using the specified metadata.
    *
    * @param item The {@link AudioItem} whose metadata is being shown.
    * @param meta The {@link TrackMetadata} whose contents are shown in the info dialog.
    * @param trackInfo The {@link TrackInfo} tags of the file, or null when there are none.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata meta, final TrackInfo trackInfo) {
      // The pending fetch is cleared first, so recreation after this point does not start it
      // again.
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         // The dialog work is posted to the handler created with the activity, because this method
         // can be called from a task callback.
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               String text = "";
               // The metadata is compared by reference with TrackMetadata.empty(); only other
               // metadata fills the Shoutcast section.
               if (meta != null && meta != TrackMetadata.empty()) {
                  String eol = System.getProperty("line.separator");

                  String songTitle = meta.getSongTitle();
                  if (songTitle.length() > 0) {
                     // A station name goes under the title after one blank line: title "Jazz" and
                     // station "Radio A" give "Jazz", an empty line, then "Radio A".
                     trackInfoTitle = item.title + eol + eol + songTitle;
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  // The Shoutcast text has five lines: online status, current and unique
                  // listeners, peak listeners, maximum listeners and bitrate. No separator follows
                  // the last line.
                  text = getString(meta.status != 0 ? R.string.metadata_status_online
                                   : R.string.metadata_status_offline) + eol;
                  text += getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + eol;
                  text += getString(R.string.metadata_peak_listeners, meta.peakListeners) + eol;
                  text += getString(R.string.metadata_max_listeners, meta.maxListeners) + eol;
                  text += getString(R.string.metadata_bitrate, meta.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = text;
               // Artist, album and year are the file's tags, and are emptied when there are none,
               // so their rows are hidden in the dialog.
               trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
               trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
               trackInfoYear = trackInfo != null ? trackInfo.year : "";
               trackInfoDescription = item.description;
               // Newly fetched info always opens scrolled to the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               // The analytics label compares the URL with lastBadHtml as it stands after the
               // fetch.
               Analytics.trackEvent("Radio", "Show Track Info", (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
            }
         });
      }
   }

   /**
    * Sets the shuffle mode of this activity's and the service's playlists and stores it.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      // The mode goes to both playlists, because the service may hold its own instance. commit
      // writes the preference before returning.
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      if (audioService != null) {
         Playlist audioList = audioService.getPlaylist();
         if (audioList != null) {
            audioList.shuffleMode = mode;
         }
      }
      SharedPreferences playlistPrefs = getAudioPreferences();
      if (playlistPrefs != null) {
         SharedPreferences.Editor editor = playlistPrefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Sets the repeat mode of the service and of this activity's playlist and stores it.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // The repeat mode goes to the service and to this playlist, and is stored with commit.
      if (audioService != null) {
        audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences playlistPrefs = getAudioPreferences();
      if (playlistPrefs != null) {
         SharedPreferences.Editor editor = playlistPrefs.edit();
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
    * Display the specified message in a Toast.
    *
    * @param message The text to display.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // One Toast is reused so that quick taps replace its text instead of queueing several
         // toasts.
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
    * Applies the primary color to the playback controls and texts, taking it from the toolbar theme
    * when -1 is given.
    *
    * @param swatchColor The color to use, or -1.
    */
   private void applyToolbarColors(int swatchColor) {
			// With -1 the colour comes from the toolbar theme. If that attribute does not resolve,
			// primaryColor keeps its last value, which starts at 0xDFFFFFFF.
			if (swatchColor == -1) {
				int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
				if (theme != 0) {
					swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
					primaryColor = swatchColor;
				}
			}
			else {
				primaryColor = swatchColor;
			}
			// The accent colour falls back to the primary colour and is derived from the theme
			// when one resolves.
			accentColor = primaryColor;
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

			imageView = (ImageView) findViewById(R.id.pause);
			if (imageView != null) {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
        textView.setTextColor(primaryColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
        textView.setTextColor(primaryColor);
      }

			imageView = (ImageView) findViewById(R.id.stop);
			if (imageView != null) {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
    }

   /**
    * Starts the service task that sets the specified playlist item as the given kind of sound.
    *
    * @param idx The index of the item.
    * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
    */
   private void setMediaAsSound(int idx, int ringtoneType) {
      // External storage must be in the "mounted" state, the index must be valid, and the item
      // must not be a stream. A ringtone (type 1) also needs telephony; notification and alarm
      // sounds do not.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(idx) ? playlist.getItem(idx) : null);
            if (item != null) {
               if (item.type.isLiveStream() == false) {
                  if (this.hasPhoneService() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     // The service receives the item, the playlist folder and the sound type.
                     Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                     ringtoneIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(ringtoneIntent);
                  }
                  else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  String name = getSoundTypeName(ringtoneType);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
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
         String name = getSoundTypeName(ringtoneType);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Updates the current time view.
    *
    * @param text The text to be shown in the current time view.
    */
   private void setTimeText(String text) {
      // The view is looked up on first use and kept afterwards.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Start playback of the specified track.
    *
    * @param idx The track index to play.
    */
   private void playTrack(int idx) {
      // The playlist's current index moves even when no service is bound, so the list shows the
      // chosen track.
      if (playlist != null) {
         playlist.setCurrentIndex(idx);
      }

      AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
      // The item comes from the adapter; when the adapter returns no item, nothing starts.
      AudioItem item = (adapter != null ? adapter.getItem(idx) : null);
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Radio238126.this, audioService.getClass());
         intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", idx);
         startService(intent);
         // Clearing titleView makes updateNowPlayingUi set the title from the service again.
         titleView = null;

         // The play intent is also used to bind when no connection is up, and onServiceConnected
         // then refreshes the UI.
         if (serviceBound != true) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateNowPlayingUi();
         }
      }
   }

   /**
    * Updates the track title view.
    *
    * @param text The text to be assigned to the title TextView.
    */
   private void setTitleText(String text) {
      // statusText is stored even when the view is missing, so the text is still saved and
      // restored.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Get the display name of a sound type.
    *
    * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound.
    */
   private String getSoundTypeName(int type) {
      int descriptionResId = 0;
      // Only types 1, 2 and 4 exist; any other value throws IllegalArgumentException.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            descriptionResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            descriptionResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            descriptionResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      String name = getString(descriptionResId);
      return(name);
   }

   /**
    * Name of the analytics event for this activity type.
    */
   private static String getEventName() {
      // Gives "radio_event".
      return("Radio".toLowerCase() + "_event");
   }

   /**
    * Asks the playlist manager to expand the playlist from the track resources and save it.
    */
   private void expandPlaylist() {
      Intent loadIntent = new Intent("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Radio238126_PlaylistManager.class);
      // The built playlist goes to the manager through setLoadedPlaylist before the EXPAND intent
      // starts. The intent carries the four track arrays, the file name and the flag to save after
      // expanding.
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio238126.this);
      Playlist.PlaylistExpander expander = playlistExpander;
      expander.folder = "Radio238126/radio_playlist_813003_740234_238126";
			expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			expander.shuffleMode = getShuffleState();
			expander.repeatMode = getRepeatState();
			expander.id = getClass().getName();
      Radio238126_PlaylistManager.setLoadedPlaylist(expander.build());
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238126_track_files);
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238126_track_titles);
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238126_track_descriptions);
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238126_track_types);
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238126_playlist.json");
      loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(loadIntent);

      // The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
      startRefreshAnimation();
   }

   /**
    * Shows the current playlist in the recycler view and starts pending auto playback.
    */
   private void updatePlaylistView() {
      if (playlistView == null) {
         return;
      }

      // The adapter is created once; later playlists are swapped into it so the view keeps the
      // same adapter.
      if (playlistView.getAdapter() == null) {
         playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238126));
      }
      else {
         AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // The first visible row saved by savePlaybackState is restored, or row 0 when none was
      // saved.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if ( preferences != null) {
         int firstVisible = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisible);
         }
      }

      if (playlist != null && audioService != null) {
         // Automatic playback starts only while the service is stopped, or is paused on a
         // different playlist. The flags are cleared in either case so playback is tried once.
         // Without a service the flags stay set for onServiceConnected.
         if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() == true || (audioService.isPaused() == true && isSamePlaylist == false)) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayOnStart = false;
         }
         else if (autoPlayOnStart == true) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() == true || (audioService.isPaused() == true && isSamePlaylist == false)) {
               playTrack(0);
            }
            autoPlayOnStart = false;
         }
      }
   }

   /**
    * Get the shared preferences that store the audio modes.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Get the playlist shuffle mode.
    */
   private Playlist.ShuffleMode getShuffleState() {
      String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return(shuffleMode);
   }

   /**
    * Get the repeat mode last set, OFF when none was.
    */
   private Playlist.RepeatMode getRepeatState() {
      return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   /**
    * Save list position and playlist state to preferences.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
				// The first fully visible row is saved, or 0 when no row is fully visible. The
				// player state and current index are stored only when there is a playlist, and
				// commit writes before returning.
				int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (firstVisible == RecyclerView.NO_POSITION) {
					firstVisible = 0;
				}

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                  editor.putInt("listIndex", firstVisible);
                  if (playlist != null) {
                     editor.putString("playerState", playlist.playbackState.name());
                     editor.putInt("currentTrack", playlist.getCurrentIndex());
                  }
                  editor.commit();
               }
            }
         }
      }

   /**
    * Return whether this activity's playlist is the one of the audio service.
    *
    * @return true if the playlist is the service's playlist, false otherwise.
    */
   private boolean isPlaylistPlaying() {
      return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true);
   }

   /**
    * Indicate whether system settings may be written.
    *
    * @return {@code true} if the current configuration allows us to write system settings, {@code false} otherwise.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      // Before Android 6.0 (API 23), writing settings needs no runtime grant, so the result is
      // true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return(result);
   }

   /**
    * Indicate whether this device has telephony functionality.
     *
     * @return {@code true} if this device can make and receive phone calls, {@code false} otherwise.
    */
   private boolean hasPhoneService() {
      boolean result = true;

      // Without a TelephonyManager the device is assumed to have telephony; only PHONE_TYPE_NONE
      // counts as none.
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         int phoneType = manager.getPhoneType();
         result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
      }
      return(result);
   }

   /**
    * Sets the refresh action item to display the progress animation.
    */
   private void startRefreshAnimation() {
      // If the menu item does not exist yet, refreshInProgress remembers the request and
      // onCreateOptionsMenu starts the animation later.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshInProgress = false;
      }
      else {
         refreshInProgress = true;
      }
   }

   /**
    * Sets the refresh action item to display the icon instead of a progress animation.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      // Also drops a remembered request that has not started yet.
      refreshInProgress = false;
   }

   /**
    * Update the buttons and track position display with information from {@link #audioService}.
    */
   private void updateNowPlayingUi() {
      // Updates only while the service plays this playlist.
      if (audioService != null && isPlaylistPlaying() == true) {
         if (audioService.isActive() == true) {
            // The title is set only when titleView is null, which is the case after a start or
            // after playTrack.
            if (titleView == null) {
               setTitleText(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            // The updater is scheduled only while playing, and it reschedules itself every second.
            if (audioService.isPlaying() == true && currentTimeView != null) {
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Shows the pause button and hides the play button while this playlist is playing, and the other
    * way round otherwise.
    *
    * @param isPlaying Whether the service is playing.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      // A playing service counts as playing here only when its playlist is this one.
      if (isPlaying == true) {
         isPlaying = isPlaylistPlaying();
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying == true) {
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
         if (isPlaying == true) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Explains why the permission to write system settings is needed and opens the system screen to grant it.
    *
    * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
    * @param idx The index of the item that will be set as a ringtone, notification or alarm sound.
    */
   private void requestWriteSettingsPermission(int requestCode, int idx) {
      String rationalString = getString(R.string.write_settings_permission_request);
      pendingRequestCode = requestCode;
      pendingRequestArg = idx;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // Any answer other than the positive button drops the pending action.
            switch (which) {
               case Dialog.BUTTON_POSITIVE: {
                  // Enable the user to change the system settings
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The package URI opens the settings screen for this app. Result code 50 comes
                  // back to onActivityResult.
                  intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                  startActivityForResult(intent, 50);
               }
               break;
               case Dialog.BUTTON_NEGATIVE: {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
               break;
               default: {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
               break;
            }
         }
      };
      showPermissionDialog(rationalString, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
         });
   }

   /**
    * Show a dialog with the specified message, using the specified listeners for callbacks.
    *
    * @param message The custom message to show in the dialog.
    * @param listener The callback for the dialog's buttons.
    * @param cancelListener The callback for user action (cancel).
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
      // The dialog can be cancelled without pressing a button, so cancelListener has to clear the
      // pending state, as both callers' listeners do.
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Brings the given playlist in line with the audio service's playlist and hands it to the service.
    *
    * @param newPlaylist The playlist to hand to the service.
    */
   private void syncPlaylistWithService(Playlist newPlaylist) {
      // Hands newPlaylist to the service after carrying over the service's playback position and
      // state. If the service holds a playlist that is neither this activity's current one nor the
      // same list as newPlaylist, the method returns without touching the service. With no service
      // playlist at all, newPlaylist is handed over as is.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // A service playlist that matches the activity's current playlist skips the index
            // search, so only the player state is copied before the handover.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service's current index is trusted only while the item at it is the item the
               // service is actually playing. Otherwise the playing item is looked up in
               // newPlaylist, first as an item and then by its URL, and the result is -1 when it
               // is in neither.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
               // index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copying the state lets the list show the same playing, paused or stopped status that
            // the service reports.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Asks the playlist manager to save the current playlist.
    */
   private void savePlaylistFile() {
      Intent saveIntent = new Intent("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.SAVE", null, this,
                                     Radio238126_PlaylistManager.class);
      saveIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238126_playlist.json");
      // The manager receives the current playlist before the SAVE intent starts, so it saves this
      // instance.
      Radio238126_PlaylistManager.setLoadedPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Return the "Listening to" text for an item: the title with album, artist and year, followed by
    * the URL if the item has one, or only the URL if there is no title.
    *
    * @param item The {@link AudioItem}.
    * @return The "Listening to" text.
    */
   private String listeningToText(AudioItem item) {
      String text = "";
      if (item != null) {
        String title = item.title;
        // Without a title the text is just the URL, or empty when there is no URL.
        if (title == null || title.length() <= 0) {
          String url = item.uri;
          if (url != null) {
            if (url.length() > 0) {
              text = item.uri;
            }
          }
        }
        else {
          String album = item.album;
          String artist = item.artist;
          String year = item.year;
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasYear = year != null && year.length() > 0;
          // Details go in parentheses in the order album, artist, year, separated by commas. Album
          // "A" and artist "B" give "Song (A, B)"; artist "B" alone gives "Song (B)".
          if (hasAlbum != false || hasArtist != false || hasYear != false) {
            text = title + " (";
            if (hasAlbum != false) {
              text = text + album;
              if (hasArtist != false) {
                text = text + ", " + artist;
              }
              if (hasYear != false) {
                text = text + ", " + year;
              }
            }
            else if (hasArtist != false) {
              text = text + artist;
              if (hasYear != false) {
                text = text + ", " + year;
              }
            }
            else if (hasYear) {
              text = text + year;
            }
            text = text + ")";
          }
          else  {
            text = title;
          }
          // The URL follows after a single space.
          if (item.hasShareableUri() == true) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + item.uri;
          }
        }
      }
      // The result is wrapped in listening_to, unless it is empty or the item is null.
      text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
      return(text);
   }

   // *********************************************************************************************
   // ** Implemented Interfaces
   // *********************************************************************************************
   /**
    * Plays the clicked playlist item.
    *
    * @param position The index of the clicked item.
    */
   @Override
   public final void onItemClick(int position) {
       // Negative positions are ignored.
       if (position < 0) {
         return;
       }
       playTrack(position);
       getEventName();
       getActivityTitleForAnalytics();
       Analytics.trackEvent("Radio", "Play", "Radio238126");
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      AudioItem item = null;
      // The group ids here must match those handled in onContextItemSelected, and the item id is
      // the position. Track info is offered only for an existing item.
      if (playlist != null && playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
         if (item != null) {
           menu.setHeaderTitle(item.title);
           menu.add(6, position, 0, R.string.audio_context_menu_track_info);

         }
         else {
           menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone is offered only on devices with telephony, matching the check in
         // setMediaAsSound.
         if (ringtoneEnabled && hasPhoneService()) {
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

   // *********************************************************************************************
   // ** Inner & Nested Classes
   // *********************************************************************************************

   /**
    * Receives broadcasts from SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Both actions are received but cause no change.
         String action = intent.getAction();
         if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
         }
         else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action) == true) {
         }
      }
   };

   /**
    * Receives broadcasts from {@link Radio238126_PlaylistManager} in response to playlist commands.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
            // isSamePlayer is computed before playlist is replaced, so it compares the service
            // with the old playlist. A service without any playlist also counts as the same
            // player.
            boolean isSamePlayer = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true);
            // A loaded playlist starts with the repeat and shuffle modes last set.
            Playlist.RepeatMode repeatMode = getRepeatState();
            Playlist.ShuffleMode prev = getShuffleState();
            Playlist newPlaylist = Radio238126_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               newPlaylist = playlist;
               newPlaylist.repeatMode = repeatMode;
               newPlaylist = playlist;
               newPlaylist.shuffleMode = prev;
               syncPlaylistWithService(playlist);
               updatePlaylistView();
               // The loaded playlist is written back to the file at once.
               savePlaylistFile();
               if (isSamePlayer == true) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlayingUi();
               if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                 if (blinker != null) {
                   blinker.start();
                 }
               }
            }
         }
         else if ("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
            // A file that could not be loaded is rebuilt from the track resources.
            expandPlaylist();
         }
         else if ("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
            boolean isSamePlayer = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true);
            Playlist.RepeatMode repeatMode = getRepeatState();
            Playlist.ShuffleMode prev = getShuffleState();
            Playlist newPlaylist = Radio238126_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               newPlaylist = playlist;
               newPlaylist.repeatMode = repeatMode;
               newPlaylist = playlist;
               newPlaylist.shuffleMode = prev;
               syncPlaylistWithService(playlist);
               updatePlaylistView();
               if (isSamePlayer == true) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The refresh animation stops even when no playlist came back.
            stopRefreshAnimation();
         }
         else if ("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
         }
         else if ("com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.ERROR".equals(action) == true) {
            String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // The STATUS extra must be a PlaylistStatus name, since valueOf throws
               // IllegalArgumentException for any other. Only ERROR_EXPANDING changes the UI.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING: {
                  }
                  break;
                  case ERROR_EXPANDING: {
                    stopRefreshAnimation();
                  }
                  break;
                  default: {
                  }
                  break;
               }
            }
         }
      }
   }

   /**
    * Receives broadcasts from the AudioCache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
     }
   };

   /**
    * Updates the UI based on messages sent by {@link AudioService}.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (isPlaylistPlaying() == false) {
            // Only do updates when the service's playlist is this activity's playlist.
            return;
         }

         if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action) == true) {
            String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
            intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState, since valueOf throws for any other name.
            AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
            switch (playerState) {
               // Preparing already shows the pause button and resets the time to 0:00, so the
               // controls respond before any sound starts.
               case Preparing: {
                  if (audioService != null) {
                    setTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                    seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
               }
               break;
               case Playing: {
                  updateNowPlayingUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                  }
               }
               break;
               // Paused makes the time view blink; the other states stop the blinking and leave
               // the view visible.
               case Paused: {
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                    blinker.start();
                  }
               }
               break;
               case Stopped: {
                  if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                    seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // On stop the title is cleared unless it already shows no_track.
                  if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    setTitleText("");
                  }
               }
               break;
               default: {
               }
               break;
            }
            // Every state change redraws the list so the row states follow the service.
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action) == true) {
            String text;
            if (seekBar != null) {
               // A missing position extra counts as 0.
               int pos = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               text = TimeFormatter.format(pos);
               setTimeText(text);
            }
            else {
               int pos = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
               text = TimeFormatter.format(pos);
               setTimeText(text);
            }
         }
         else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
            String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the service is stopped, other text is dropped
            // unless the title already shows no_track.
            if (text == null || text.length() == 0) {
              text = getString(R.string.no_track);
            }
            else {
              if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                  text = "";
              }
            }
            setTitleText(text);
         }
         else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action) == true) {
         }
         else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action) == true) {
            // An error message replaces the title; a missing message leaves the title unchanged.
            String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
            if (text != null) {
              setTitleText(text);
            }
         }
      }
   };

  /**
   * Brings the Cache service's state of each playlist item in line with its cached file and with the
   * audio service's playback state.
   */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
     /**
      * Reference to the owning Activity.
      */
     Radio238126 activity;

      /**
       * Travels the playlist in sequence, updating state for each item whose state has changed.
       *
       * @param parms Unused, no parameters are expected.
       * @return {@code true} if any items were updated, {@code false} otherwise.
       */
      @Override
      protected final Boolean doInBackground(Void... parms) {
         // Runs off the main thread and reads the activity's fields directly. The activity field
         // must refer to the owning activity before the task is executed.
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         // Without a bound cache service there is nothing to compare, so the task reports no
         // change.
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // The download flag is read once, so a whole pass works on one snapshot even if
            // connectivity changes while it runs.
            final boolean allowMobile = NetworkState.isDownloadAllowed();
            final AudioService service = activity.audioService;
            if (service != null) {
               boolean isSamePlaylist = currentPlaylist.isSameAs(service.getPlaylist());
               // When the service plays another playlist, items are compared with
               // AudioItem.empty(), so no item here counts as the current song.
               AudioItem serviceItem = (isSamePlaylist ? service.getCurrentItem() : AudioItem.empty());
               int count = currentPlaylist.size();
               // The loop checks isCancelled on every step, so the cancel in onStop ends a pass
               // early.
               for (int idx = 0; idx < count && isCancelled() == false; ++idx) {
                  AudioItem item = currentPlaylist.getItem(idx);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrentSong = item.isSameAs(serviceItem);
                     if (activity.audioCacheService.isTracked(url) != false) {
                       CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                       // A pinned item stays as it is only while its cached file exists. Otherwise
                       // setFlag(url, false) is called and the item counts as changed.
                       if (cacheItem.pinned) {
                         if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.audioCacheService.setFlag(url, false);
                           changed = true;
                         }
                       }
                       else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                         if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.audioCacheService.setFlag(url, true);
                         }
                         else {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                         }
                         changed = true;
                       }
                       CacheItem.CacheState state = cacheItem.state;
                       // Queued items are downloaded only while a mobile connection is reported,
                       // and only when they are playable files rather than streams.
                       if (allowMobile != false && state == CacheItem.CacheState.QUEUED) {
                         if (item.isDownloadable() == true && item.type.isLiveStream() == false) {
                           activity.audioCacheService.downloadFile(item.uri);
                         }
                       }
                       else if ((state == CacheItem.CacheState.PLAYING
                           || state == CacheItem.CacheState.STREAMING)
                           && (isSamePlaylist == false || isCurrentSong == false)) {
                         // An item still marked PLAYING or STREAMING is set to STOPPED unless it
                         // is the item the service is playing from this playlist.
                         activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                         changed = true;
                       }
                     }
                     // The service's current item takes its cache state from live playback:
                     // STREAMING or PLAYING while playing, PAUSED while paused. In any other state
                     // it is skipped without a change.
                     if (isSamePlaylist != false && isCurrentSong != false) {
                       CacheItem.CacheState state;
                       if (service.isPlaying() != false) {
                         state = (service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                       }
                       else if (service.isPaused()) {
                         state = CacheItem.CacheState.PAUSED;
                       }
                       else {
                         continue;
                       }
                       activity.audioCacheService.setStatus(url, state);
                       changed = true;
                     }
                  }
               }
            }
            else {
               // Without the audio service only the pinned and downloaded rules run, and no
               // playback states are touched.
               int count = currentPlaylist.size();
               for (int idx = 0; idx < count && isCancelled() == false; ++idx) {
                  AudioItem item = currentPlaylist.getItem(idx);
                  if (item != null) {
                    String url = item.uri;
                    if (activity.audioCacheService.isTracked(url) != false) {
                      CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                      if (cacheItem.pinned) {
                        if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                          continue;
                        }
                        activity.audioCacheService.setFlag(url, false);
                      }
                      else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                          continue;
                        }
                        if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                          activity.audioCacheService.setFlag(url, true);
                        }
                        else {
                          activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                      }
                      // Every tracked item that gets this far counts as changed, including a
                      // pinned item that was just passed to setFlag.
                      changed = true;
                    }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Update playlist UI data unless this task has been cancelled.
       *
       * @param isChanged {@code true} if the track view should be redrawn, {@code false} otherwise.
       */
      @Override
      protected final void onPostExecute(Boolean isChanged) {
         // A cancelled task leaves the list alone. Otherwise the adapter is redrawn only when at
         // least one item changed.
         if (isCancelled() == false) {
           if (isChanged != false && activity.playlistView != null) {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
             if (adapter != null) {
               adapter.notifyDataSetChanged();
             }
           }
         }
      }
   };
};
