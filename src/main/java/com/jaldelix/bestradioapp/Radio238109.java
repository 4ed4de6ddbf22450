/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService while an AudioCacheService tracks downloads
 * and per-track progress. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them, so everything that reads
 * service state is only live between those two calls. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Radio238109_PlaylistManager, whose
 * broadcasts replace the playlist field and push it to the service. Context menu entries start two
 * chains: write-settings and storage permission checks that end in SetRingtoneService, and a
 * progress dialog whose background metadata task fills the track info dialog. Shuffle and repeat
 * modes are kept in a named preference file, and the list scroll position and player state are
 * kept in the activity's own preferences.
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
 * Implements the adapter's item-click and context-menu callbacks itself, so updateRecyclerAdapter
 * passes this activity to AudioListAdapter for both listeners.
 */
public class  Radio238109
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Context menu group ids.
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY   = 11;
    /**
     * These group ids and the ringtone ones below are read back by one switch in
     * onContextItemSelected, so every id in the two sets must stay distinct; the item id of each
     * entry carries the list position instead.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD            = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD     = 13;
    private static final int AUDIO_CONTEXT_MENU_STREAM_OR_PLAY      = 14;
    private static final int AUDIO_CONTEXT_MENU_STREAM_OR_PLAY_TEXT = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE               = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP                = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET_POSITION      = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE              = 19;

    // Ringtone context menu group ids.
    private static final int AUDIO_CONTEXT_MENU_SET_AS_RINGTONE           = 1;
    private static final int AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND        = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE                     = 4;

    /**
     * Added ahead of the other entries by onCreateContextMenu, and only when the row has an
     * AudioItem.
     */
    private static final int AUDIO_CONTEXT_MENU_SHOW_TRACK_INFO           = 6;

    // Tokens for pending calls around checking for permission, requesting permission, etc.
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means no request is pending. They carry the permission token
     * and the list position across the system write-settings screen and the storage permission
     * prompt, and each path that ends or declines the request resets both to -1.
     */
    private int pendingRequestArg  = -1;

    // Dialog IDs.
    private static final int AUDIO_DIALOG_TRACKINFO         = 2;
    /**
     * Passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills the
     * dialog by switching on these ids.
     */
    private static final int AUDIO_DIALOG_PROGRESS                       = 3;

    // Request codes used for the set-as-sound permission loop.
    private static final int AUDIO_RINGTONE_PERMISSION_TOKEN     = 1;
    /**
     * Also used as the requestCode for ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult maps them back to types: 1 is TYPE_RINGTONE, 2 TYPE_NOTIFICATION,
     * 3 TYPE_ALARM. The write-settings screen uses request code 50 instead.
     */
    private static final int AUDIO_NOTIFICATION_PERMISSION_TOKEN = 2;
    private static final int AUDIO_ALARM_PERMISSION_TOKEN        = 3;

    // Keys | "Extras" tags for start-up params.
    private static final String AUDIO_PARAM_AUTOPLAY_TRACK   = "AutoPlayTrack";

    /**
     * The last text given to setTrackTitle; it is saved across recreation and compared with
     * R.string.no_track when playback stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starts as ARGB 0xdfffffff and is replaced by applyToolbarTheme from either the toolbar
     * swatch or the toolbar theme's text colour.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and stays true until onStop, so onStart does not bind a second time while a bind is
     * outstanding.
     */
    private boolean serviceBound          = false;
    private boolean serviceBinding        = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each flag gates both adding its entry in onCreateContextMenu and acting on that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed     = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed        = false;
    private boolean shareAllowed        = false;

    /**
     * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar, when false
     * it is removed from the menu.
     */
    private boolean shareMenuVisible = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started by cacheConnection once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track list comes from Radio238109_PlaylistManager rather than being built
     * directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction decides whether the refresh menu item is kept; refreshSpinning records
     * that the spinner was asked for before the menu item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;

    private Playlist                  playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView       trackTitleView;
    private SeekBar        seekBar;
    private TextView       timeView;
    /**
     * Flipped by each blink tick; the tick applies the current value and then inverts it.
     */
    private boolean        blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    private MenuItem refreshItem;

    /**
     * The trackInfo fields hold the text shown in the track info dialog; they are filled before
     * showDialog and saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String        trackInfoTitle;
     
    String        trackInfoArtist;
     
    String        trackInfoAlbum;
     
    String        trackInfoYear;
     
    String        trackInfoShoutcast;
     
    String       trackInfoDescription;
     
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    
    /**
     * Uri of the last live stream whose metadata fetch failed with a code other than -2;
     * isNewBadHtml compares against it so that uri is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched behind the progress dialog; it is saved as a parcelable
     * so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrack;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private static boolean enabled = true;

    TrackInfoTask trackInfoTask;

    /**
     * startPlaybackOnConnect is true only on a fresh launch that did not come from the
     * notification; autoPlayTrackIndex is the AutoPlayTrack extra or -1, and both are cleared once
     * acted on.
     */
    private boolean startPlaybackOnConnect;
    private int     displayRotation = -1;
    private int     autoPlayTrackIndex = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;
    
    private View trackInfoView;

    int appNameResId = -1;

    private AsyncInfoTask cacheTask;
    
    /**
     * Receives the AudioService binder; onStart binds it with an action START intent and onStop
     * unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // audioService can still be null after this line, which is why the code below checks
            // it before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // serviceBinding is left as it is here; it is cleared only in onStop.
            serviceBound = true;

            updatePlaybackUi();

            // A paused service that holds this playlist makes the elapsed time blink right after
            // binding.
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service has no tracks yet it adopts this playlist, with autoplay
                // switched off and player type 3, the value this activity passes to the service
                // everywhere.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // For the same playlist the activity adopts the service's instance, so the
                    // list rows show the service's current index and playback state.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoplay index wins over startPlaybackOnConnect; both are cleared
                // afterwards so a later reconnect does not start playback again.
                if(autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    startPlaybackOnConnect = false;
                }
                else if(startPlaybackOnConnect) {
                    // && binds tighter than ||, so this reads stopped OR (paused AND holding
                    // another playlist); a service paused on this same playlist is left paused.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }

                    startPlaybackOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            serviceBound = false;
        }
    };
    
    /**
     * Receives the AudioCacheService binder; onStart binds it on every start and onStop unbinds it
     * on every stop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file is switched and loaded before the sync task starts, because the task
            // reads cache items for every track in the playlist.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio238109_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio238109.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Starting from blinkVisible false, the first tick hides the time and the
                    // second shows it, so each full cycle takes two timer ticks.
                    if(timeView != null) {
                        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Refreshes the seek bar and elapsed time once a second, and reschedules itself only while the
     * service reports isPlaying, so updates stop on their own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int playbackPosition = audioService.getPosition();
                    // A position of -1 means the service has none, shown as 0:00.
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // With no seek bar only the time text is updated; setTimeText looks up timeView
                // first, so it is set before postDelayed below as long as the layout holds
                // R.id.time_current.
                int playbackPosition = audioService.getPosition();
                if (playbackPosition != -1) {
                    setTimeText(TimeFormatter.format(playbackPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already removed, are
        // ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238109");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item id is the list position, which onContextItemSelected reads back with
        // getItemId.
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if(track != null) {
            contextMenu.setHeaderTitle(track.title);

            contextMenu.add(
                    AUDIO_CONTEXT_MENU_SHOW_TRACK_INFO,
                    position, 0, R.string.
                            audio_context_menu_track_info
            );
        }
        else {
            // Rows without an AudioItem get the generic title and no track info entry.
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; isPhoneCapable is true when the phone type is
        // not NONE or when no TelephonyManager is returned.
        if(ringtoneAllowed && isPhoneCapable()) {
            contextMenu.add(
                    AUDIO_CONTEXT_MENU_SET_AS_RINGTONE,
                    position, 0, R.string.audio_context_menu_ringtone
            );
        }

        if(notificationAllowed) {
            contextMenu.add(
                    AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND,
                    position, 0, R.string.audio_context_menu_notification_sound
            );
        }

        if(alarmAllowed) {
            contextMenu.add(
                    AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND,
                    position, 0, R.string.audio_context_menu_alarm_sound
            );
        }

        if(shareAllowed) {
            contextMenu.add(
                    AUDIO_CONTEXT_MENU_SHARE,
                    position, 0, R.string.
                            audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238109_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // screen. The grant is read from canWriteSettings rather than resultCode; if granted, the
        // saved token and position move on to the storage permission check, otherwise both are
        // cleared.
        if(requestCode == 50){
            // Validate the new WRITE_SETTINGS permission.
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestArg != -1) {
                    this.checkStoragePermission( pendingRequestCode, pendingRequestArg );
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        // Dispatches by view id; only play, pause and stop are given this listener in onCreate,
        // while the other ids are handled when their views are wired to it.
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // Play hands the service this playlist and starts its play action with the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass()
                );

                intent.putExtra(
                        "com.jaldelix.bestradioapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );

                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio238109");
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()
                );

                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()
                );

                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            if(isPlayingPlaylist()) {

                Intent intent = new Intent(
                        audioService.getPrevAction(), null, Radio238109.this, audioService.getClass()
                );

                startService(intent);

            } else if(playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.
                        error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            // Same split as previous: the service advances while it plays this playlist, otherwise
            // the local index advances in MANUAL mode and the list is redrawn.
            if(isPlayingPlaylist()) {

                Intent intent = new Intent(
                        audioService.getNextAction(), null, Radio238109.this, audioService.getClass()
                );
                startService(intent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // The toggle reads the stored default mode rather than the playlist field, so it flips
            // whatever was last persisted in PLAYLIST_MODE.
            if(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            switch(repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu; an id of -1 goes straight
        // to the base class.
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {

                case AUDIO_CONTEXT_MENU_SHOW_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            track.type.isLiveStream();

                            // The progress dialog does the fetching: onPrepareDialog for
                            // AUDIO_DIALOG_PROGRESS reads pendingTrack and starts the metadata
                            // task.
                            pendingTrack = track;

                            showDialog(AUDIO_DIALOG_PROGRESS);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_SET_AS_RINGTONE:
                    // The write-settings grant is needed first; if present, the storage permission
                    // is checked next, otherwise the settings screen is requested with the same
                    // token and position.
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            checkStoragePermission(
                                    AUDIO_RINGTONE_PERMISSION_TOKEN,
                                    position
                            );
                        }
                        else {
                            requestWriteSettingsPermission(
                                    AUDIO_RINGTONE_PERMISSION_TOKEN, position
                            );
                        }
                        return true;
                    }
                    break;

                case AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            checkStoragePermission(
                                    AUDIO_NOTIFICATION_PERMISSION_TOKEN, position
                            );
                        }
                        else {
                            requestWriteSettingsPermission(
                                    AUDIO_NOTIFICATION_PERMISSION_TOKEN, position
                            );
                        }
                        return true;
                    }
                    break;

                case AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            checkStoragePermission(
                                    AUDIO_ALARM_PERMISSION_TOKEN, position
                            );
                        }
                        else {
                            requestWriteSettingsPermission(
                                    AUDIO_ALARM_PERMISSION_TOKEN, position
                            );
                        }
                        return true;
                    }
                    break;

                case AUDIO_CONTEXT_MENU_SHARE:
                    if(shareAllowed) {
                        String text;
                        Intent intent = null;

                        if(playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if(track != null) {
                                // buildNowPlayingText returns either "" or text already wrapped in
                                // R.string.listening_to, so an empty result falls back to the app
                                // name wrapped the same way.
                                text = buildNowPlayingText(track);

                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded
                        // before playing.
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh code from RequestCodes.next();
                            // intents that differ only in extras count as equal, so a shared code
                            // with flag 0 would hand back an earlier PendingIntent with its old
                            // track index.
                            int requestCode = RequestCodes.next();
                            String title = track.title;

                            Intent playIntent = new Intent(
                                    "com.jaldelix.bestradioapp.audio.action.PLAY",
                                    null, this, AudioService.class
                            );
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                            if(playlist != null) {
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio238109_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                            }

                            // The nested load intent lets the service reload this activity's
                            // playlist file when the download finishes and playback begins.
                            Intent loadIntent = Radio238109_PlaylistManager.createLoadIntent(this,
                                    "Radio238109_playlist.json");
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // getService may return null, and that case is reported with a toast
                            // instead of starting the download.
                            if(pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the uri, the autoplay flag and the pending play
                                // intent to a newly started cache service.
                                if(cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, pendingPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class
                                    );

                                    intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio238109");
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(cacheService != null) {
                                // Plain download without autoplay; without a bound cache service
                                // the same request is sent as a DOWNLOAD intent with AUTOPLAY
                                // false.
                                cacheService.downloadFile(track.uri);
                                return true;
                            }

                            Intent intent = new Intent(
                                    "com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );

                            intent.putExtra(
                                    "com.jaldelix.bestradioapp.extra.FROM_URI",
                                    track.uri
                            );

                            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);

                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if(playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_STREAM_OR_PLAY:
                case AUDIO_CONTEXT_MENU_STREAM_OR_PLAY_TEXT:
                    // Both stream-or-play group ids play the track.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238109");

                    return true;

                case AUDIO_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track.
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()
                        );
                        startService(intent);
                        return true;
                    }
                    break;

                case AUDIO_CONTEXT_MENU_STOP:
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()
                        );

                        startService(intent);
                        return true;
                    }
                    break;

                case AUDIO_CONTEXT_MENU_RESET_POSITION:
                    if(audioService != null && playlist != null) {
                        boolean progressReset = false;

                        // For the service's current track playback is stopped before the saved
                        // progress is zeroed; for any other row the progress is zeroed only when
                        // the cache service is bound.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if(cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            progressReset = true;
                        }

                        if(progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_DELETE:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                return true;
                            }

                            Intent intent = new Intent(
                                    "com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class
                            );

                            intent.putExtra(
                                    "com.jaldelix.bestradioapp.extra.FROM_URI",
                                    track.uri
                            );

                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group ends here with true even when its guard failed, so the event
            // is consumed rather than passed on.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238109_activity_title);

        // The controls layout replaces the stub; View.NO_ID keeps the id the inflated root
        // declares in its layout instead of assigning a new one.
        ViewStub viewStub = (
                (ViewStub) findViewById(R.id.music_controls)
        );

        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached yet and get this activity as their click
        // listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource index as unset, and AppUtils supplies the default.
        if(appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean trackInfoPending;

        // Retrieve state, if there is any, not saved automatically by Android's rotation handling.
        if (savedInstanceState != null) {
            // Whether we should show the Track Info dialog, which may not be present.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key spelling "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restore the pending AudioItem, if one is present.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was cut off by recreation, so it counts as
            // pending even if the dialog flag was false.
            if (pendingTrack != null) {
                trackInfoPending = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is read only on a fresh creation, so a rotation does not play the
            // track again.
            autoPlayTrackIndex
                    = savedInstanceState == null ? intent.getIntExtra(
                    AUDIO_PARAM_AUTOPLAY_TRACK, -1
            ) : -1;
            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false
            );
        }

        startPlaybackOnConnect = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading, for example after a rotation, no new load starts;
        // the result arrives through PlaylistManagerReceiver.
        if(!Radio238109_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Radio238109_track_types,R.array.Radio238109_track_files );

            if(playlistExpandable) {
                needRefreshAction = true;
                // Loads with a maximum age of one day (86,400,000 ms) on a plain start, or 0 while
                // the info dialog is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A playlist that is not expandable is built here at once from the resource arrays
                // in the asset folder and installed in the list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio238109/radio_playlist_813003_740234_238109";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(
                        this,R.array.Radio238109_track_files,
                        R.array.Radio238109_track_titles,
                        R.array.Radio238109_track_descriptions,
                        R.array.Radio238109_track_types
                );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getDefaultShuffleMode();
                trackBuilder.repeatMode = getDefaultRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Install the Adapter, passing the Activity, the Playlist, and the layout for the list rows.
                updateRecyclerAdapter();
            }
        }
        else {
            // After recreation the flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238109_track_types, R.array.Radio238109_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio238109_PlaylistManager.isExpanding(this)) {
                // The refresh menu item usually does not exist yet at this point, so this call
                // only sets refreshSpinning and onCreateOptionsMenu starts the spinner.
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so applyToolbarTheme takes the text colour from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {

            case AUDIO_DIALOG_TRACKINFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView =
                        LayoutInflater.from(
                                this).inflate(R.layout.audio_track_info, null
                        );

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo so the dialog
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            case AUDIO_DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog( this );

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and removes the cached
                                // dialog, so the next showDialog builds a new one.
                                if(trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;

                                    removeDialog(AUDIO_DIALOG_PROGRESS);
                                }
                            }
                        }
                );

                return progressDialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible) {
            // The share item gets pinned and its icon set when shareMenuVisible is true, and is
            // removed from the menu otherwise.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for the spinner; a spinner requested before the menu existed starts
        // here.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the service reference dropped so no callbacks reach the
        // finished activity; stopping the blink timer ends the visibility toggles on timeView.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int mnuid = item.getItemId();
        if(R.id.goto_current_track == mnuid) {
            // Going to the current track only shows a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if(R.id.refresh == mnuid) {
            // Saves the list position before expanding, since the new adapter contents are
            // scrolled back to listIndex.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio238109");
            Analytics.trackEvent("Radio", "Refresh", null);
        }
        else if(R.id.share == mnuid) {

            String whatSharing = "";
            // While the service is active the share text is the now-playing text wrapped in
            // listening_to, unless it equals the no_track placeholder, with a shareable uri
            // appended; e.g. now playing "Song" and uri "u" give listening_to("Song") + " u".
            if(audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();

                if(nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    whatSharing = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasShareableUri()) {
                        whatSharing =

                                whatSharing.length() > 0

                                        ? whatSharing + " " + audioItem.uri

                                        : audioItem.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                // Without an active service the current playlist item's text is used, already
                // wrapped by buildNowPlayingText.
                whatSharing = buildNowPlayingText(playlist.getCurrentItem());
            }

            if(whatSharing.length() == 0) {
                whatSharing = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, whatSharing);

            startActivity(intent);
        }
        else if(R.id.repeat_mode_off == mnuid || R.id.repeat_mode_all == mnuid || R.id.repeat_mode_single == mnuid) {
            if(playlist != null) {

                // repeat_mode_single maps to ONE_TRACK, repeat_mode_all to ALL_TRACKS, and
                // repeat_mode_off to OFF; a null message shows no toast.
                Playlist.RepeatMode repeatMode =

                            R.id.repeat_mode_single == mnuid

                                    ? Playlist.RepeatMode.ONE_TRACK

                                    : R.id.repeat_mode_all == mnuid

                                            ? Playlist.RepeatMode.ALL_TRACKS

                                            : Playlist.RepeatMode.OFF;

                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
        }
        else if(R.id.shuffle_mode_off == mnuid || R.id.shuffle_mode_on == mnuid) {
                Playlist.ShuffleMode shuffleMode = R.id.shuffle_mode_on == mnuid
                         
                                 ? Playlist.ShuffleMode.SHUFFLE
                         
                                 : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                // Still passed on to the base class.
                handled = false;
        }
        else if(R.id.stop == mnuid) {
            if(audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, Radio238109.this, audioService.getClass()
                );
                startService(serviceIntent);
            }
        }
        else {
            handled = false;
        }

        // Handled items return true; unhandled ones return whatever the base class returns.
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so updateRecyclerAdapter can scroll back to the same row later.
        savePlaybackState();
        
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == AUDIO_DIALOG_TRACKINFO) {
            // onPrepareDialog runs on every showDialog, so the fields are re-applied each time.
            // Each section (artist, album, year, stream status, description) is shown only when
            // its text is non-empty; otherwise its heading, divider line and text are set to GONE.
            if(showingTrackInfo && trackInfoView != null) {
              
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text
                    );
                    if(titleText != null) {

                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }

                    final View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading
                    );
                    final View artistLine = trackInfoView.findViewById(
                            R.id.artist_line
                    );
                    final TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text
                    );

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }


                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    else {


                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading
                    );
                    final View albumLine = trackInfoView.findViewById(
                            R.id.album_line
                    );
                    final TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text
                    );

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading
                    );
                    final View yearLine = trackInfoView.findViewById(
                            R.id.year_line
                    );
                    final TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text
                    );

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading
                    );
                    final View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line
                    );
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text
                    );

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                }

                   else {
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

                    final View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading
                    );
                    final View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line
                    );
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text
                    );

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling before layout could clamp the
                                // offset.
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
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
        }

        else if(id == AUDIO_DIALOG_PROGRESS) {

            // Showing the progress dialog is what starts the fetch, using the item stored by
            // onContextItemSelected or restored from the bundle.
            final AudioItem audioItem = pendingTrack;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A live stream is queried only if its uri differs from the last failed one;
                    // otherwise the dialog opens with empty metadata at once.
                    if(isNewBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new StreamInfoTask.MetadataListener() {
                                    @Override
                                    public void onError(String bad7Html, int code) {
                                        // Errors with code -2 leave lastBadHtml alone, so that
                                        // stream is tried again on the next request.
                                        if(code != -2) {
                                            lastBadHtml = bad7Html;
                                        }
                                    }

                                    @Override
                                    public void onMetadata(TrackMetadata metadata) {
                                        showTrackInfo(audioItem, metadata);
                                    }
                                }
                        );

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }

                    // TrackMetadata.empty() is checked by identity in showTrackInfo, which then
                    // shows only the item's title and description.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                pendingTrack = audioItem;

                // Shared by the asset and remote tasks; it clears the task fields and posts the
                // dialog change through handler so it runs on the UI thread.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Null when the file could not be read: the tags are then left blank.
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        trackInfoTask = null;
                        pendingTrack = null;

                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(AUDIO_DIALOG_PROGRESS);

                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(AUDIO_DIALOG_TRACKINFO);
                                }
                            });
                        }
                    }
                };

                if(audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // A non-empty folder is joined with a slash, e.g. folder "f" and uri
                        // "t.mp3" give "f/t.mp3"; a null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are not assets are read from their uri by the remote task.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }

            // With no pending item the progress dialog is removed in a post, because this code
            // runs while that very dialog is being prepared.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(AUDIO_DIALOG_PROGRESS);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each token maps to its RingtoneManager type and uses pendingRequestArg as the list
        // position; an empty grantResults array means the request was cancelled.
        switch(requestCode)
        {
            case AUDIO_RINGTONE_PERMISSION_TOKEN: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIO_NOTIFICATION_PERMISSION_TOKEN: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_ALARM_PERMISSION_TOKEN: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clean up regardless of Permission response.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart an expandable playlist is re-expanded if the manager reports EXPANDED, or
        // reloaded with a one-day maximum age if it reports SAVED.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio238109_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
           
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    
        // Marks the stop that follows as part of a configuration change; onPause resets the flag.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here must match the ones read in onCreate.
        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists.
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable
        );

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3 and is bound with BIND_AUTO_CREATE, which creates
        // the service if needed.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class
            );
            
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so these two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are registered only when null, and onStop nulls them after unregistering, so
        // each start registers exactly one of each.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            // Configure and register a BroadcastReceiver to hear when the Ringtone is set.
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet here; onServiceConnected calls updatePlaybackUi
        // again once it is.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to file unless the manager is already saving.
        if(playlistExpandable) {
            if(!Radio238109_PlaylistManager.isSaving(this)) {

                savePlaylistToFile();
            }
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding is skipped if no bind was made, since unbindService throws for a connection
        // that is not bound.
        if(serviceBound || serviceBinding) {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the once-a-second refresh queued on timeView.
        if(timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so they are looked up again, and so updatePlaybackUi
        // refreshes the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
        // -1 means no swatch colour; the controls keep their background and applyToolbarTheme
        // falls back to the theme.
        if(toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int textSwatchColor) {
        // A swatch colour other than -1 is used directly; otherwise the text colour comes from the
        // toolbar theme, when one resolves to a non-zero id.
        if(textSwatchColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = textSwatchColor;
        }

        accentColor = textColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
        // colour.
        ImageView ima = (ImageView)findViewById(R.id.play);
        if(ima != null) {
            ima.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ima = (ImageView)findViewById(R.id.pause);
        if(ima != null) {
            ima.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        ima = (ImageView)findViewById(R.id.stop);
        if(ima != null) {
            ima.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The service is left untouched when it holds a playlist that is neither equal to
                // the current one nor the same as the new one.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index if its item there is still the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. E.g. a track at index 3 in the old list found at index
                    // 5 in the new one gives setCurrentIndex(5).
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file that exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean wasPlaying = false;

                // wasPlaying is true when the service has no playlist or holds the one being
                // replaced, so the service is switched to the new instance below.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = true;
                }

                // A loaded playlist starts with the default repeat and shuffle modes, whatever the
                // file held.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist localPlaylist = Radio238109_PlaylistManager.getCurrentPlaylist();
                if(localPlaylist != null){
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Install the Adapter, passing the Activity, the Playlist, and the layout for the list rows.
                    updateRecyclerAdapter();
                    // The loaded playlist is saved back to file once it has been installed.
                    savePlaylistToFile();

                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resources.
                expandPlaylist();
            }
            else if("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;

                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist localPlaylist = Radio238109_PlaylistManager.getCurrentPlaylist();
                if(localPlaylist != null){

                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after an expansion whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING does anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status){
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Just stop the animation, since the 'spinner' is only for this case.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)){
             
            }
            else if("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
        
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            boolean playing = isPlayingPlaylist();
            if(!playing) {

                return;
            }

            if("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state){
                    // Preparing shows the pause button, stops blinking, and resets the seek bar
                    // and time to zero.
                    case Preparing:
                        if(audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisibility(true);

                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();

                            timeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        setPlayPauseVisibility(false);

                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();

                            timeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing calls updatePlaybackUi, which restarts the once-a-second
                        // progress updates.
                        updatePlaybackUi();

                        setPlayPauseVisibility(true);

                        if(blinkTimer != null && timeView != null) {

                            blinkTimer.stop();

                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:

                        setPlayPauseVisibility(false);

                        if(blinkTimer != null) {

                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }


                // Rows are redrawn after every state change so each row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }

            else if("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even without a seek bar.
                if(seekBar != null) {
                    int position= intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            }
            else if("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty one is blanked while
                // the service is stopped and the title is not already that placeholder.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else{
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if(error != null) {

                    // Error messages from the service are shown in the title area.
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    // Syncs the state of cached items with the play state and the presence of their files.
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute, and read from the background thread.
         */
        Radio238109         activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Snapshots the activity's playlist and service; both can be replaced on the UI thread
            // while the loop runs.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean onWifi = NetworkState.isWifiConnected();
                if(audioService != null) {
                    // The service's current item is used only when the service holds this
                    // playlist; otherwise AudioItem.empty() stands in, so no row counts as
                    // current.
                    boolean isServicePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag only survives while the cached file still
                                // exists; otherwise the flag is cleared.
                                if(cacheItem.pinned) {
                                    if(!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are downloaded only on Wi-Fi and only if they are
                                // downloadable and not live streams.
                                if(onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; if the service is neither playing nor paused its status is
                            // left alone.
                            if(isServicePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-based pinned and downloaded flags are
                    // reconciled.
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if(cacheItem.pinned) {
                                    if(activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // Rows are redrawn only after a completed run that changed some state.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewBadHtml( String html ) {
        // A null uri counts as not new, so a live stream without a uri skips the metadata fetch.
        return html != null && !html.equals( lastBadHtml );
    }

    private void savePlaybackState() {
        // Save this for hooking back up with its position in the list when the Activity resumes.
        if(layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, along with the
            // player state name and current track; updateRecyclerAdapter scrolls back to
            // listIndex.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist Playlist.isSameAs judges the same as this
     * activity's.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if(audioService != null) {
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playing = playlist.isSameAs(servicePlaylist);
            }
        }

        return playing;
    }

    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestArg) {
        // The token and position are stored first so onActivityResult can continue after the
        // system screen returns.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch(which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult checks for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(intent, 50);
                            break;
                            // The negative button falls through to default and clears the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                            Radio238109.this.pendingRequestCode = -1;
                            Radio238109.this.pendingRequestArg = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio238109.this.pendingRequestCode = -1;
                        Radio238109.this.pendingRequestArg = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so callers switch on the which value to tell them
        // apart.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private String getSetTypeLabel(final int type) {
        final int stringRes;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:

                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:

                stringRes = R.string.alarm_sound;
                break;
            default:

                // Only the three RingtoneManager types used by this activity are accepted; any
                // other value throws.
                throw new IllegalArgumentException(
                        "Invalid type: " + type
                );
        }
        return getString(stringRes);
    }

    /**
     * With title "Song", album "A", artist "B" and year "1999" the text is "Song (A, B, 1999)",
     * followed by " " and the uri when it is shareable. An untitled item yields its uri. The
     * result is wrapped in R.string.listening_to, unless it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if(audioItem != null) {


            String trackTitle = audioItem.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;

                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // With only artist "B" and year "1999" the text is "Song (B, 1999)"; with only the
                // year, "Song (1999)"; with none of them, "Song" alone.
                if(hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if(hasAlbum) {
                        text += trackAlbum;
                        if(hasArtist) {
                            text += ", " + trackArtist;
                        }

                        if(hasYear) {
                            text += ", " + trackYear;
                            
                        }
                    
                    }

                    else if(hasArtist) {
                        text += trackArtist;

                        if(hasYear) {
                       
                                text += ", " + trackYear;


                            }}
                    
                        

                    else if(hasYear) 
                    text += trackYear;
                    
                    

                    text += ")";
}

                if(audioItem.hasShareableUri()) {

                    text = text.length() > 0 ? text + " " + audioItem.uri : audioItem.uri;

                }


            }



            else {
                // An untitled item yields its uri, but only when the uri is non-empty; otherwise
                // the result stays empty.
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = audioItem.uri;

}
}}
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean canWriteSettings() {
        boolean isPermitted = true;

        // Below API 23 (M) write-settings access comes with installation, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            isPermitted = Settings.System.canWrite(this);

        } 

        return isPermitted;
        }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A named preference file for the shuffle and repeat modes, apart from getPreferences,
     * which holds list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        // A stored PLAYLIST_MODE wins; without one the playlist's mode, then the service's, then
        // SEQUENTIAL is used. valueOf throws for a stored name that is not a ShuffleMode.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // OFF is the fallback when REPEAT_MODE has never been stored.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            // The mode is set on both the local and the service playlist objects, which may be the
            // same instance, and then persisted.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            // Repeat mode reaches the service through its setter instead of a playlist field, then
            // is set locally and persisted.
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRecyclerAdapter() {
        if(recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the recycler view
        // keeps the same adapter.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238109));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, defaulting to the top.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null) {
            // Same start rule as onServiceConnected: play when the service is stopped, or paused
            // on another playlist. E.g. a service paused on another station with autoplay index 2
            // plays track 2, while one paused on this playlist stays paused.
            if(autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if(!startPlaybackOnConnect) {
                    // startPlaybackOnConnect is already false here, so returning early skips
                    // nothing that needs clearing.
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackOnConnect = false;
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio238109_PlaylistManager.class);

        // The manager gets an empty playlist carrying the folder, modes and id before the EXPAND
        // request, so it knows where and how to build the new one.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio238109/radio_playlist_813003_740234_238109";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = getDefaultRepeatMode();
        builder.id = getClass().getName();
        Radio238109_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238109_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238109_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238109_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238109_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238109_playlist.json");
        // The manager saves the expanded playlist to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.action.SAVE", null, this,
                Radio238109_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238109_playlist.json");
        // The playlist is handed over through the manager's static current playlist, not through
        // the intent.
        Radio238109_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlaybackUi() {
        if(audioService != null && isPlayingPlaylist()) {
            // Nothing changes unless the service is playing this playlist; an inactive service
            // shows 0:00, and the buttons follow isPlaying.
            if(audioService.isActive()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if(audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps a single pending refresh instead of piling up
                    // one per call.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

        private void setPlayPauseVisibility(boolean playing) {
        // A playing state counts only when the service holds this playlist; play and pause buttons
        // are shown in turn, never both.
        if(playing && isPlayingPlaylist() == false) { playing = false;}
            if(playButton == null) {

                playButton = (ImageButton) findViewById(R.id.play);
            }

            if(playButton != null) {
                if(playing) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
            
            }
            }

            if(pauseButton == null) {

                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if(pauseButton != null) {
                if(playing) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);

                }}}
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // One Toast is reused, so a quick new message replaces the shown text instead of
            // queueing another toast.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }}
    }

    private void checkStoragePermission(int requestCode, int requestArg) {

        // The token and position are stored first because the rationale dialog and the permission
        // result read them later.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;


        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the rationale dialog asks first and then requests with the
            // stored code; otherwise the request goes out at once.
            if(ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i ) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio238109.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;

                            }
                            break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                } );
            } else {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        } else{
            // With the permission already granted the matching sound type is set straight away and
            // the pending values are cleared.
            switch(requestCode) {
                case AUDIO_RINGTONE_PERMISSION_TOKEN: {
                    setAsRingtone( requestArg, RingtoneManager.TYPE_RINGTONE );
                    break;
                }

                case AUDIO_NOTIFICATION_PERMISSION_TOKEN: {
                    setAsRingtone( requestArg, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }

                case AUDIO_ALARM_PERMISSION_TOKEN: {
                    setAsRingtone( requestArg, RingtoneManager.TYPE_ALARM );
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }

        }

    private void setAsRingtone(int pendingRequestArg, int typeRingtone) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted before any sound can be set; a toast names the chosen
        // type otherwise.
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(typeRingtone)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            // An invalid index yields null, reported as could-not-get-item.
            AudioItem audioItem = playlist.isValidIndex(pendingRequestArg) ?
                    playlist.getItem(pendingRequestArg) : null;

            if(audioItem != null) {

                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(typeRingtone)), Toast.LENGTH_LONG).show();
                    return;

                }
                // Only the ringtone type needs telephony; notification and alarm sounds can be set
                // on devices without it.
                if(!isPhoneCapable()) {
                    if(typeRingtone == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The outcome comes back as a RINGTONE_SET or ERROR broadcast handled by
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", typeRingtone);

                startService(intent);
            }
            else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }

        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAgeMillis){
        // The result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238109.PlaylistManager.action.LOAD", null, this, Radio238109_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238109_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(

            final AudioItem audioItem,
            final TrackMetadata metadata) {
        // Clears the fetch state right away; the dialog swap is posted so it runs on the UI
        // thread.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_PROGRESS);

                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        
                        String lineSeparator = System.getProperty("line.separator");
                        // With metadata, the title gets a blank line and then the stream's song,
                        // e.g. "Station" and "Tune" give "Station", an empty line, then "Tune"; an
                        // empty song title keeps the item title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
                        // Five lines are joined with the platform line separator: online or
                        // offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                ) + lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners
                                        ) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);


                    }


                    else {
                    
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";

                    }



                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for streams and failed reads.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";


                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACKINFO);
                    
                    
                    // isNewBadHtml is evaluated after the fetch, so a uri that just failed is
                    // reported as invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");


                }
            });
        }

            }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so the text is still
        // saved across recreation.
        this.statusText = text;
        
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        
        }}
    private void setTimeText(String text) {
        // The time view is looked up once and cached; onStop does not clear this cache.
        if(timeView == null) {


            timeView = (TextView) findViewById(R.id.time_current);
        }

        if(timeView != null) {
            timeView.setText(text);
        }
    }

    private void playTrack(int position) {
        if(playlist != null) {

            // The local current index moves even if playback cannot start below.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if(adapter != null) {
            item = adapter.getItem(position);
        }

        // Playback starts only when the adapter returns an item for this position and the service
        // is bound.
        if(item != null && audioService != null) {


            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again.
            trackTitleView = null;

            // Without a bound service the play intent is also used to bind, so onServiceConnected
            // refreshes the UI once it connects.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();

            }}

        }

    private void startRefreshAnimation() {
        // With a menu item the progress layout replaces its icon and the pending flag clears;
        // without one the flag is set so onCreateOptionsMenu starts the spinner.
        if(refreshItem != null) {


            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            refreshSpinning = false;
            }
            
            else {
                refreshSpinning = true;
        }
        }

    private void stopRefreshAnimation() {


        // Restores the item's normal icon, and clears the flag so a later menu rebuild does not
        // restart the spinner.
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
            }

        refreshSpinning = false;
    }
}
