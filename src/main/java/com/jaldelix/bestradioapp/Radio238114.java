/*
 * Drives a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and passes play, pause, stop, previous and next requests to a bound AudioService as service
 * intents. A bound AudioCacheService tracks per-track download state, and a background task
 * reconciles that state with the files on disk and with what the audio service is playing. A
 * playlist manager service loads, expands and saves the playlist file and answers through local
 * broadcasts, which replace the shared playlist field and pass it on to the audio service.
 * Context-menu and options-menu actions cover track info dialogs, sharing, downloads and ringtone
 * setting behind permission prompts. Binding and receiver registration happen in onStart and are
 * undone in onStop.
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
 * Listens for its own control-button clicks and for row clicks and row context menus from
 * AudioListAdapter. The playlist and audioService fields connect these handlers, the broadcast
 * receivers and the service connections.
 */
public class Radio238114 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability sharedActivityHelper = new AndromoActivity.ParentReachability();

    // -----------------------------------------------------------------------------------------------------------------
    // BROADCAST RECEIVERS
    // -----------------------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // -------------------------------------------------------------------------------------------------------------
        // METHODS
        // -------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every audio-service broadcast is dropped unless the service currently holds this
            // activity's playlist, so playback started from another list cannot move these
            // controls.
            if (!isPlaylistPlaying()) return;

            // The state arrives as an enum constant name; PlaybackState.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException if the extra
            // is missing.
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                @SuppressWarnings("unused")
                final int playerType = intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // While preparing, the pause button is already shown, the blinking time is
                    // stopped and left visible, and the position resets to the no-time text until
                    // positions arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText(TIME_DISPLAY_NO_TIME);
                        break;
                    // refreshPlaybackUi also reschedules the one-second progress ticker, so time
                    // updates resume after a pause or a reconnect.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the time text blinking through blinkTimer; every other state
                    // stops the blink and forces the view visible, because a stop can land on the
                    // invisible phase.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText(TIME_DISPLAY_NO_TIME);
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no-track text, so a
                        // stopped player keeps that placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row after any state change so the row drawn as current matches the
                // new state; recyclerView is set in onCreate before any receiver is registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra reads as 0; with or without a seek bar, the time text
                // shows the same formatted position.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no-track placeholder. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the
                // placeholder is already shown.
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";      // clear the displayed text
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action))
            {
                // The error message takes the title slot and is recorded in statusText through
                // setTrackTitle; a missing message leaves the title as it was.
                final String errorText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // -------------------------------------------------------------------------------------------------------------
        // METHODS
        // -------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // -------------------------------------------------------------------------------------------------------------
        // METHODS
        // -------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // PLAYLIST_LOADED means the manager read the saved playlist file; the new list is
            // taken from the manager's static current playlist, not from the intent.
            if ("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it tests the old list: true
                // when the service holds no list or holds this screen's list, meaning the service
                // should receive the new one.
                boolean replacing = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists start with the saved repeat and shuffle modes.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null list from the manager leaves the field, the view and the service
                // untouched.
                final Playlist newPlaylist = Radio238114_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced first so the new list can take the
                    // service's current track and state, then the view is redrawn, and the list is
                    // written back to its file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();

                    // syncServicePlaylist returns early when the service holds an unrelated list;
                    // this path hands the new list over anyway when the old list was this screen's
                    // or there was none.
                    if (replacing)
                    {
                        audioService.setPlaylist(Radio238114.this.playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A reload while the service is paused on this list restarts the blinking
                    // time.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
            }
            else if ("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as PLAYLIST_LOADED but without a save, because the EXPAND
                // request already asks the manager to save after expanding.
                boolean replacing = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio238114_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (replacing)
                    {
                        audioService.setPlaylist(Radio238114.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager published no list, so a failed
                // expansion does not leave it spinning.
                stopRefreshProgress();
            }
            else if ("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus constant name; only an expansion error affects
                // this screen, by stopping the spinner started by expandPlaylist.
                final String statusText = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // -------------------------------------------------------------------------------------------------------------
        // METHODS
        // -------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shown whenever no position is known: before preparing, after stopping, and when the service
     * reports position -1.
     */
    private static final String TIME_DISPLAY_NO_TIME = "0:00";

    /**
     * Background pass over the playlist that reconciles the cache service's record for each track
     * with the file on disk and with what the audio service is playing. doInBackground returns a
     * Boolean telling whether any record changed, and onPostExecute redraws the list only then.
     * The activity field must be set before execute; the cache connection starts one task per
     * connection and onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by cacheServiceConnection right before execute; doInBackground reads fields through
         * it.
         */
        Radio238114 activity;

        @Override
        protected Object doInBackground(final Object[] params)
        {
            boolean save = false;
            // Read once, so the services and the list stay usable here even if the main thread
            // clears or replaces the fields.
            final AudioCacheService cacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            final Playlist playlist = activity.playlist;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false, so no redraw follows.
            if (playlist == null || cacheService == null)
            {
                return save;
            }

            // Read once, so the whole pass uses one answer about whether downloads may start.
            final boolean includeDownloads = NetworkState.isDownloadAllowed();

            final int len;
            if (audioService != null)
            {
                int index;
                // If the service is playing a different list, the current item becomes
                // AudioItem.empty(), so no track here counts as current.
                final boolean currentMarkerValid = playlist.isSameAs(audioService.getPlaylist());
                final AudioItem currentAudioItem = currentMarkerValid ?
                                             audioService.getCurrentItem() :
                                             AudioItem.empty();

                len = playlist.size();
                // The loop checks isCancelled on each step, so the cancel in onStop ends the pass
                // at the next track.
                for (index = 0; (index < len) && !isCancelled(); ++index)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) continue;

                    final String fromUri = audioItem.uri;
                    final boolean isCurrentMarker = (audioItem.isSameAs(currentAudioItem));
                    // Tracks the cache service does not know skip this block, but they can still
                    // get a playing or paused status set below if they are the current track.
                    if (cacheService.isTracked(fromUri))
                    {
                        final CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                        // Pinned records are checked only for a missing file; a pinned record
                        // whose file still exists is left as it is.
                        if (cacheItem.pinned)
                        {
                            // Drop the flag when the cached file is no longer usable
                            if (!activity.cachedFileExists(cacheService, cacheItem.fileName))
                            {
                                cacheService.setFlag(fromUri, false);
                                save = true;
                            }
                        }
                        else
                        {
                            // An unpinned DOWNLOADED record is resolved one way or the other: with
                            // its file gone it falls back to NONE, with the file present it
                            // becomes pinned. Either way the record changed, so save is set.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (!activity.cachedFileExists(cacheService, cacheItem.fileName))
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    cacheService.setFlag(fromUri, true);
                                }
                                save = true;
                            }
                        }

                        // The status is read from the record fetched above, after the file checks
                        // of this pass.
                        CacheItem.CacheState status = cacheItem.state;

                        // Queued tracks start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream; live streams stay queued.
                        if (includeDownloads && status == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                        else if (status == CacheItem.CacheState.PLAYING ||
                                 status == CacheItem.CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING mark on any track that is not the service's
                            // current item is stale, for example left from an earlier track, and
                            // is reset to STOPPED.
                            if (!currentMarkerValid || !isCurrentMarker)
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                save = true;
                            }
                        }
                    }

                    // The rest of the loop body runs only for the service's current item, and only
                    // when the service is playing this same list.
                    if (!currentMarkerValid || !isCurrentMarker)
                    {
                        continue;
                    }

                    // The current item's record is marked STREAMING or PLAYING depending on how
                    // the service is playing it, or PAUSED; a stopped service leaves the record's
                    // status unchanged.
                    if (audioService.isPlaying())
                    {
                        final boolean streaming = audioService.isStreaming();
                        cacheService.setStatus(fromUri,
                                        streaming ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                        save = true;
                    }
                    else if (audioService.isPaused())
                    {
                        cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                        save = true;
                    }
                }
            }
            else
            {
                // Without an audio service only the file checks run; no playing, paused or queued
                // handling happens.
                int index;

                len = playlist.size();
                for (index = 0; (index < len) && !isCancelled(); ++index)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) continue;

                    final String fromUri = audioItem.uri;
                    if (cacheService.isTracked(fromUri))
                    {
                        final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                        if (cacheItem.pinned)
                        {
                            if (!activity.cachedFileExists(cacheService, cacheItem.fileName))
                            {
                                cacheService.setFlag(fromUri, false);
                            }
                            else
                            {
                                // A pinned record with its file present needs no change, so it
                                // skips the save flag.
                                continue;
                            }
                        }
                        else
                        {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (!activity.cachedFileExists(cacheService, cacheItem.fileName))
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    cacheService.setFlag(fromUri, true);
                                }
                            }
                            else
                            {
                                // Unpinned records in any state but DOWNLOADED are left alone
                                // here.
                                continue;
                            }
                        }
                        // Reached only after a record was changed above.
                        save = true;
                    }
                }
            }

            return save;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            final Boolean save = (Boolean)result;

            // A cancelled task skips the redraw, since onStop may already have torn down the
            // bindings.
            if (!isCancelled() && save)
            {
                // Notify the list adapter so the cache states are redrawn
                if (activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------------

    int appNameResId = -1;
    /**
     * Pending ringtone request, kept across the permission round trip. permissionRequestCode holds
     * the context-menu group (1 ringtone, 2 notification, 3 alarm) and permissionRequestPosition holds
     * the track position. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    /**
     * Set in onCreate for a fresh launch not opened from a notification; the first place that can
     * start playback consumes it and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the playlist comes through the playlist manager service and its file rather than
     * being built directly from resources; kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuShown = false;

    /**
     * The list shared by the adapter, the audio service and the playlist manager; the service
     * connection and the manager broadcasts can replace it with another instance.
     */
    private Playlist playlist;
    private AsyncInfoTask cacheObserver;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled from the trackInfo fields in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Set when the connection is made and cleared in onDestroy; onStop unbinds without clearing
     * it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after the connection is made; serviceBinding marks a bind already
     * requested, so onStart does not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    /**
     * Each of these gates both the matching context-menu entry in onCreateContextMenu and its
     * handling in onContextItemSelected.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Background color from onToolbarSwatchReady, applied to the controls layout.
     */
    private int toolbarColor;
    /**
     * Both start at the same fixed value; applyToolbarColor replaces them when a title color is
     * given or a toolbar theme resolves.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarThemeColor = -536870913;
    /**
     * Looked up lazily when first needed and dropped in onStop.
     */
    private SeekBar seekBar;
    /**
     * Cached track_title view. A null value makes refreshPlaybackUi write the service's text
     * again, which is why playTrack and onStop clear it.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setTimeText.
     */
    private TextView timeView;
    /**
     * Phase of the blink: the visibility the next tick will apply.
     */
    private boolean timeVisible = false;
    /**
     * The track whose info is being fetched; saved as a Parcelable so a fetch in progress survives
     * recreation.
     */
    AudioItem infoItem;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int screenRotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created with the activity, so posted runnables run on its thread; metadata callbacks use it
     * to update dialogs.
     */
    final private Handler handler = new Handler();

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether dialog 2 is open; saved so a restored activity can refill it and can pick the
     * playlist cache age.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private boolean serviceBinding = false;
    /**
     * The metadata task in flight; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * These fields hold the contents of dialog 2 and are saved and restored so it can be refilled
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose metadata came back empty; differsFromLastBad compares against
     * it so that stream is not queried again.
     */
    volatile String lastBad7Html;
    /**
     * Last title passed to setTrackTitle, kept even when no view was found, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * A spinner request made before the refresh item existed; onCreateOptionsMenu starts it when
     * the item appears.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds bindService's return value, so false means the bind was not made and onStop will not
     * unbind.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tracks the status of the {@link AudioService} service connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on each connection: refreshes the controls, then reconciles the service's list with
        // this screen's and starts any pending auto-play.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // Cast the IBinder and get the service instance
            final ServiceBinder service = (ServiceBinder) binder;
            // The service instance is read from the binder's reference.
            audioService = (AudioService)service.serviceRef.get();
            serviceBound = true;

            // Refresh the user interface
            refreshPlaybackUi();

            // Reconnecting to a service paused on this list restarts the blinking time, which
            // onStop had stopped.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Three cases: an empty service gets this list without auto-play; a service already on
            // the same list keeps its own instance, which this screen and the adapter adopt so
            // current index and state agree; a service on another non-empty list is left alone.
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // recyclerView is created in onCreate, before onStart binds.
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins and plays even if something else is
                // playing; both auto-play requests are consumed so a reconnect does not repeat
                // them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    // Starting from the first track happens only when the service is stopped, or
                    // paused on another list, so playback already under way is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag changes; audioService keeps the last instance until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Both file calls on the cache service run before the sync task starts, so the task reads
        // the service after them.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Cast the IBinder and get the service instance
            final ServiceBinder service = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)service.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238114_cache.dat");
            // A new sync task per connection; the task reads the activity's fields through its
            // activity field.
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Radio238114.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible while paused; callers that stop
     * it also force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Looks the view up on first use and ignores the call when the layout has no time view.
     */
    private void setTimeText(String text)
    {
        if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // METHODS
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) return;

        this.playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238114");
    }

    /**
     * Each item's id is the row position and its group picks the action: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        // Positions outside the list get no header and no items.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            // A null item gets the generic header and no track-info entry, but still gets
            // whichever sound and share entries are allowed.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the allowed flag and isNotPhone returning true.
            if (ringtoneAllowed && isNotPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio238114_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // With write access granted, a pending sound request continues into applyRingtone,
            // which may still ask for storage permission; otherwise the pending request is
            // dropped.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestPosition != -1)
                {
                    applyRingtone(permissionRequestCode, permissionRequestPosition);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }

        // Always call the superclass so it can handle it
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        switch (view.getId())
        {
            // The toggle reads the saved mode rather than the playlist's, so it follows what
            // getShuffleMode prefers.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles from the saved repeat mode: OFF, ONE_TRACK, ALL_TRACKS.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
            // Play always hands this list to the service first, so pressing play moves the service
            // onto this list; the track index is the playlist's current index, or 0 without a
            // list.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238114");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // When the service holds this list, the service moves to the previous track; otherwise
            // only the list's current marker moves and the rows are redrawn, with no playback.
            case R.id.prev:
                if (isPlaylistPlaying())
                {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    final RecyclerView.Adapter adapter;
                    if (playlist != null)
                    {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same split as previous: the service advances when it holds this list, otherwise the
            // list advances in MANUAL mode and only the marker changes.
            case R.id.next:
                if (isPlaylistPlaying())
                {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    final RecyclerView.Adapter adapter;
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Items built in onCreateContextMenu carry the list position as their id; -1 marks an
        // item that is not a track action.
        final int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        // Groups 1 to 3 set a sound type, 4 shares, 6 shows track info, and 11 to 19 act on the
        // cache or playback state of the track at position.
        final int type = item.getGroupId();

        Intent serviceIntent;

        switch (type)
        {
            // Setting a sound first needs write-settings access on Android M and later; the
            // request is kept in the pending fields so it can resume in onActivityResult.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyRingtone(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                    // Reported as handled even while a permission prompt is still pending.
                    return true;
                }
                break;
            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyRingtone(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyRingtone(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            // Share text comes from buildNowPlayingText, falling back to a listening-to line with
            // the app's name when the item gives no title or URI.
            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    int messageId = -1;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                String appName = AppUtils.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                    else if (messageId != -1)
                    {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Track info only records the item and opens progress dialog 3; onPrepareDialog for id
            // 3 starts the actual fetch. Handled is returned even with no list or item.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        infoItem = audioItem;
                        Radio238114.this.showDialog(3);
                    }
                }
                return true;
            // Cancels a running download for the track's URI through the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups start the track exactly like a row click, including the analytics event.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238114");

                return true;
            // Stops playback when the track is the service's current one on this list, and resets
            // the cache service's stored progress for the track's URI to 0 in either case.
            case 18:
                boolean update = false;
                if (audioService != null && playlist != null)
                {
                    // Mark the item as deleted
                    if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(position), 0);
                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Pause and stop (group 17) act only on the service's current track of this list; for
            // any other row the request is ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
                    {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
                    {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Download then play: the cache service gets a PendingIntent that starts AudioService
            // playing this position of this list, carrying another PendingIntent that reloads the
            // saved playlist file through the manager. Live streams and non-downloadable items are
            // skipped.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps it distinct from
                        // earlier ones with equal intents, which flags 0 would otherwise reuse.
                        final int requestCode = RequestCodes.next();

                        final String trackTitle = audioItem.title;
                        final Intent onDownloadIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
                                              null,
                                              this,
                                              AudioService.class);
                        onDownloadIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
                        onDownloadIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            onDownloadIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        onDownloadIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238114_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            onDownloadIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Radio238114_PlaylistManager.createLoadIntent(this, "Radio238114_playlist.json");
                        final PendingIntent onPlaylistReady = PendingIntent.getService(this,
                                                                                       RequestCodes.next(),
                                                                                       loadIntent,
                                                                                       0);
                        onDownloadIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", onPlaylistReady);
                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                                     requestCode,
                                                                                     onDownloadIntent,
                                                                                     0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same URI,
                            // auto-play flag and PendingIntent go to the service as a DOWNLOAD
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio238114");

                            return true;
                        }
                        else
                        {
                            Toast.makeText(Radio238114.this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download only, with auto-play false; the same bound-or-intent split as above.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks instead of returning still reports the item as handled; only
        // position -1 and unknown groups reach the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238114_activity_title);

        // Inflates the radio controls into the stub; with NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View presentView = stub.inflate();
            if (presentView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here, and this activity is their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; fixed size tells it row changes do not resize the
        // view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        // The local flag is also true when a track-info fetch was in progress, which the playlist
        // load below uses to pick its cache age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch that did not come from a notification.
        autoPlayOnStart = (savedInstanceState == null) && !startedFromNotification;

        // When the manager is not already loading, an expandable list is requested from its file,
        // and a fixed list is built from the resource arrays right away.
        if (!Radio238114_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio238114_track_types,
                    R.array.Radio238114_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Maximum file age is 24 * 3600 * 1000 = 86,400,000 ms, one day; 0 is passed
                // instead while restoring a track-info dialog or fetch.
                final long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ?
                                          24 * 3600 * 1000 :
                                          0;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // The fixed list takes its tracks from the files, titles, descriptions and types
                // arrays, the saved modes, and this class's name as its id, which isSameAs
                // comparisons use.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio238114/radio_playlist_813003_740234_238114";
                final Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Radio238114_track_files,
                        R.array.Radio238114_track_titles,
                        R.array.Radio238114_track_descriptions,
                        R.array.Radio238114_track_types);

                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();

                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is still working from an earlier start; a fresh start recomputes
            // expandability, and the spinner is shown again if expansion is still running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio238114_track_types,
                        R.array.Radio238114_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Radio238114_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            screenRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            // Dialog 2 shows track info; both closing paths clear showingTrackInfo so it is not
            // restored after recreation.
            case 2:	        /* track info dialog */
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        Radio238114.this.showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(final DialogInterface dialog)
                    {
                        Radio238114.this.showingTrackInfo = false;
                    }
                })
                .create();

            // Dialog 3 is the fetch spinner. Cancelling it cancels the task and removes the
            // dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a new
            // fetch.
            case 3:	        /* progress dialog (getting track info) */
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            Radio238114.this.removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept and pinned to the toolbar only while shareMenuShown is set.
        if (shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                this.startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled so its callback does not post dialogs for a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // Saves the scroll position first, then asks the manager to re-expand, which starts
            // the spinner.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238114");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;

                break;
            // Repeat items change the mode only when a list exists, with no toast; otherwise they
            // fall to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Shuffle items change and save the mode without a toast; handled stays false, so the
            // superclass also gets the item.
            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode onMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(onMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(offMode, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio238114.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text plus the current item's shareable
            // URI; without an active service it uses the list's current item, and finally a
            // listening-to line with the app's name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0)
                {
                    String appName = AppUtils.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        // Items not handled here get the superclass's answer.
        return handled ? handled : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each pause saves the list scroll position and playback marker, which refreshPlaylistView
        // reads back.
        this.savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Dialog 2 is refilled from the saved fields each time it is shown; nothing is filled
            // unless it is marked as showing and its view exists.
            case 2:			/* track info dialog */
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title gets the no-title placeholder rather than a blank line.
                    final String title =
                            ((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                    getString(R.string.track_has_no_title) :
                                    trackInfoTitle);
                    textView.setText(title);
                }

                // Artist, album, year, shoutcast and description sections follow one pattern:
                // heading, rule and text are shown together when the value is non-empty and hidden
                // together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingRule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingRule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingRule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingRule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingRule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            // Posted so the scroll runs after the description has been laid out;
                            // scrolling before layout could be lost.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    finalScrollView.scrollTo(0, Radio238114.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            // Showing dialog 3 starts the fetch for infoItem; the chosen path ends in dialog 2
            // through a posted runnable.
            case 3:			/* progress dialog (getting track info) */
                // Initiate track info download

                final AudioItem infoAudioItem = infoItem;
                if (infoAudioItem != null)
                {
                    // Live streams use StreamInfoTask unless their URI is the last one known to
                    // fail, which goes straight to an info dialog without stream details.
                    if (infoAudioItem.type.isLiveStream())
                    {
                        if (differsFromLastBad(infoAudioItem.uri))
                        {
                            infoItem = infoAudioItem;
                            final StreamInfoTask.MetadataListener onMetadataAvailable = new StreamInfoTask.MetadataListener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata result)
                                {
                                    // The empty result records this stream as failed.
                                    if (result == TrackMetadata.empty())
                                    {
                                        lastBad7Html = infoAudioItem.uri;
                                    }
                                    showTrackInfo(infoAudioItem, result);
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(onMetadataAvailable);
                            infoTask = task;
                            task.execute(infoAudioItem.uri);
                        } else {
                            showTrackInfo(infoAudioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-stream items read tags from the file; the callback clears the fetch
                        // state and posts the dialog swap to the handler.
                        infoItem = infoAudioItem;
                        final MetadataCallback onTrackInfoAvailable =
                                new MetadataCallback() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo trackInfo) {
                                        infoTask = null;
                                        infoItem = null;
                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Radio238114.this.removeDialog(3);
                                                    // The title is the item's own; the tags are
                                                    // blank when none could be read.
                                                    trackInfoTitle = infoAudioItem.title;
                                                    // A null TrackInfo leaves album, artist and year
                                                    // blank, so their sections are hidden.
                                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = infoAudioItem.description;
                                                    trackInfoScrollY = 0;
                                                    Radio238114.this.showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }};
                        // Asset tracks are opened from the APK's assets; other items are fetched
                        // from their URI by RemoteTrackInfoTask.
                        if (infoAudioItem.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(onTrackInfoAvailable);
                            infoTask = task;
                            try
                            {
                                String path = infoAudioItem.uri;
                                // The playlist folder prefixes asset paths: folder F and uri a.mp3
                                // open F/a.mp3; a null or empty folder uses the uri alone.
                                if (playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    path = playlist.folder + "/" + path;
                                }
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                task.execute(assetFileDescriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                final Runnable federateError = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(infoAudioItem, TrackMetadata.empty());
                                    }
                                };
                                if (handler != null)
                                {
                                    handler.post(federateError);
                                }
                            }
                        }
                        else
                        {
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(onTrackInfoAvailable);
                            infoTask = task;
                            task.execute(infoAudioItem.uri);
                        }
                    }
                }
                else
                {
                    // Dialog 3 opened without an item, for example after a restore lost it, is
                    // removed on the next loop and an analytics error is logged.
                    final Runnable federateError = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    };
                    if (handler != null)
                    {
                        handler.post(federateError);
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1 to 3 are the sound types passed by applyRingtone; a grant sets the
            // sound for the saved position.
            case 1:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        startSetRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;

            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        startSetRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        startSetRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists refresh on restart: an EXPANDED status re-expands, and a SAVED
        // status reloads the file when it is older than one day.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Radio238114_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view at save time so it can be restored
        // after recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding stays true until onStop, which unbinds even if the connection never
            // arrived.
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.audio.action.START",
                                                    null,
                                                    this,
                                                    AudioService.class);
            // The START action and player type extra travel with the bind intent.
            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service and unbound in onStop.
        if (!cacheServiceBound)
        {
            // bindService's return value is kept, so a refused bind is neither counted as bound
            // nor unbound later.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                                            cacheServiceConnection,
                                            Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters and clears
        // it, so each start registers one of each.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls from the service when it is already known, for example on a restart
        // while still bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written to its file on each stop unless the manager is already
        // saving.
        if (this.playlistExpandable && !Radio238114_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding)
        {
            // A pending binding is unbound too, and serviceBinding is cleared with it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service reference is dropped, so context actions fall back to service intents
        // until the next bind.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unregister from service messages
        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from ringtone messages
        if (ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink restarts when the service reconnects in a paused state.
        if (blinkTimer != null) blinkTimer.stop();
        // The blink may stop on its invisible phase, so the time view is forced visible.
        if (timeView != null) timeView.setVisibility(View.VISIBLE);

        if (timeView != null)
        {
            // Pending progress ticks posted on the time view are removed so they stop while the
            // screen is hidden.
            timeView.removeCallbacks(progressTicker);
        }
        // Both views are looked up again on next use.
        titleView = null;
        seekBar = null;

        // Clears any spinner and pending spinner request; a later expansion starts it again.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor)
    {
        // -1 means no background color; the title color is applied either way.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Lowercases the type name and appends a suffix: "Radio" becomes "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void applyToolbarColor(final int titleTextColor)
    {
        // -1 takes the text color of the toolbar theme when one resolves; a real color is used as
        // given.
        if (titleTextColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            toolbarThemeColor = titleTextColor;
        }

        // toolbarTextColor gets the theme's accent derived from that color, while the buttons,
        // title and time below are tinted with toolbarThemeColor.
        toolbarTextColor = toolbarThemeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }
        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Get a descriptive name for the ringer type
     *
     * @param type the ringer type, one of the values RingtoneManager.TYPE_*
     * @return the ringer type name
     */
    private String getRingtoneTypeName(final int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            // Any value other than the three RingtoneManager types throws, so callers must pass
            // only those.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)", then a space and
     * the URI if it is shareable, all wrapped in the listening_to string. With no title the bare
     * URI is used, and a null or empty item gives "".
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String title = " (";
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part joins only the present fields with ", "; a title with
                // none of them stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText = audioItem.title + title;

                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum) nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = audioItem.title;
                }

                if (audioItem.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                nowPlayingText = audioItem.uri;
            }
        }

        String text = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return text;
    }

    private void applyRingtone(int type, int position)
    {
        // Stored first so a permission prompt can resume the request; the group (1 to 3) doubles
        // as the permission request code.
        permissionRequestCode = type;
        permissionRequestPosition = position;

        // Writing the sound file needs external storage permission; without it the method asks and
        // returns, and onRequestPermissionsResult continues.
        int grantResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantResult != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request waits behind an
            // explanation dialog, which cancels the pending request on No or dismissal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onUserDecision = new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:   // Yes
                                ActivityCompat.requestPermissions(Radio238114.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:   // No
                            default:
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onUserCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                };

                showPermissionDialog(message, onUserDecision, onUserCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  type);
            }
            return;
        }

        // Permission granted, so we can continue
        switch (type)
        {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    private void requestWriteSettings(int type, int position)
    {
        // Kept so onActivityResult can resume the same request after the settings screen returns.
        permissionRequestCode = type;
        permissionRequestPosition = position;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onUserDecision = new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:   // Yes
                        final int requestCode = 50;
                        // OK opens the system screen where the user grants write-settings access
                        // for this package; the result returns with request code 50.
                        final Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                        startActivityForResult(requestIntent, requestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:   // No
                    default:
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onUserCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        };

        showPermissionDialog(message, onUserDecision, onUserCancel);
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onUserDecision,
                                      final DialogInterface.OnCancelListener onUserCancel)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onUserDecision)
                .setNegativeButton(android.R.string.cancel, onUserDecision)
                .setOnCancelListener(onUserCancel)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        // Below Android M write-settings access needs no runtime grant, so only M and later call
        // canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean cachedFileExists(final AudioCacheService cacheService, final String fileName)
    {
        // A null service or an empty file name counts as no file.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    private void startSetRingtone(int trackIndex, int type)
    {
        // Check that we have external storage for sound files
        String state = Environment.getExternalStorageState();
        // Without mounted external storage the request ends with a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
        else
        {
            final AudioItem audioItem;

            if (playlist != null)
            {
                // An invalid index gives no item, which reports the could-not-get-item message.
                audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : (AudioItem)null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (isNotPhone() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        final Intent ringtoneIntent = new Intent(this,
                                                                 SetRingtoneService.class);
                        // The service gets the item, the playlist folder for asset paths, and the
                        // RingtoneManager type.
                        ringtoneIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        // recyclerView is created in onCreate, so the adapter lookup does not fail on it.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem audioItem;

        if (playlist != null)
        {
            // The list's current index moves even when no service is available to play.
            playlist.setCurrentIndex(trackIndex);
        }
        if (adapter != null)
        {
            audioItem = adapter.getItem(trackIndex);
        }
        else
        {
            audioItem = null;
        }
        // Playback starts only with an item at that row and a known service; the service gets this
        // list and plays the index without auto-play.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clear the cached title view so the title is refreshed
            titleView = null;

            // Binding again with the play intent covers a service not yet connected; once bound,
            // the controls refresh at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is set even when no title view is found, so the text is saved and shown after
        // recreation.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void startPlaylistLoad(final long maximumAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than the maximum age, which leads to expandPlaylist.
        final Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.action.LOAD",
                null,
                this,
                Radio238114_PlaylistManager.class);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238114_playlist.json");
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAgeMillis);
        startService(serviceIntent);
    }

    /*package*/ void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        // The fetch state is cleared at once, and all view work is posted to the handler so it
        // runs on the activity's thread.
        infoTask = null;
        infoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio238114.this.removeDialog(3);

                    String metadata;

                    // Empty metadata is detected by identity with the TrackMetadata.empty()
                    // instance, not by its contents.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-zero status selects the online text. The song title, when present,
                        // follows the station title after two line separators.
                        final int statusId = (trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String title = ((trackMetadata.getSongTitle().length() == 0) ?
                                audioItem.title :
                                audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle());
                        trackInfoTitle = title;

                        metadata = getString(statusId) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        metadata = "";
                    }
                    trackInfoShoutcast = metadata;

                    // Stream info has no tag data, so those sections are hidden and the item's own
                    // description is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    Radio238114.this.showingTrackInfo = true;
                    showDialog(2);

                    // The label reports whether this stream's URI is the last one recorded as
                    // failing.
                    String result = differsFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", result);
                }
            });
        }
    }

    /*package*/ boolean differsFromLastBad(final String infoUrl)
    {
        // A null URL never differs, so it is treated like the known failing one.
        return (infoUrl != null && !infoUrl.equals(lastBad7Html));
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds this screen's list, whatever its playback state.
        return ((audioService != null) && (playlist != null) &&
                 playlist.isSameAs(audioService.getPlaylist()));
    }

    private void refreshPlaybackUi()
    {
        // Only a service holding this list updates the controls; otherwise they are left as they
        // are.
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is written only when no view is cached, so a title already on screen
                // from broadcasts is not replaced.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                String timeString;
                if (position != -1)
                {
                    timeString = TimeFormatter.format(position);
                }
                else
                {
                    timeString = TIME_DISPLAY_NO_TIME;
                }
                setTimeText(timeString);
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        // Removing before posting leaves at most one pending tick on the time
                        // view.
                        timeView.removeCallbacks(progressTicker);
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else
            {
                setTimeText(TIME_DISPLAY_NO_TIME);
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * @param fromPlay    whether the service is playing or about to play
     */

    private void updatePlayButtons(final boolean fromPlay)
    {
        // The pause button shows only when the caller says playing and the service holds this
        // list; otherwise the play button shows.
        boolean playing = (fromPlay && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the seek bar and time once, then reposts itself every 1000 ms while the service is
     * playing, on the seek bar when one exists and on the time view otherwise.
     */
    private Runnable progressTicker = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    String timeString;
                    if (position != -1)
                    {
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        timeString = TIME_DISPLAY_NO_TIME;
                    }
                    seekBar.setProgress(position);
                    setTimeText(timeString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    final int position = audioService.getPosition();
                    String timeString;
                    if (position != -1)
                    {
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        timeString = TIME_DISPLAY_NO_TIME;
                    }
                    setTimeText(timeString);
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Prefers the saved mode, then the playlist's, then the service's, and falls back to
        // SEQUENTIAL.
        final String savedMode = this.getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        // A saved name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved repeat mode defaults to OFF when none was saved.
        return Playlist.RepeatMode.valueOf(this.getPlaylistPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String userMessage)
    {
        // The mode goes to this list, the service's list and the preferences, so a reload through
        // getShuffleMode restores it.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null)
        {
            String shuffleModeName = null;
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                shuffleModeName = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                // commit writes synchronously, so the mode is stored before a reload can read it.
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0)
        {
            this.showToast(userMessage);
        }
    }

    private SharedPreferences getPlaylistPreferences()
    {
        // A fixed preference file name, so the saved shuffle and repeat modes do not depend on
        // this class.
        final String appPrefsName = "com.jaldelix.bestradioapp.AudioActivity";

        return this.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE);
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String userMessage)
    {
        if (audioService != null)
        {
            // Repeat goes through the service's setter rather than its playlist field, then onto
            // this list and into preferences.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String repeatModeName = mode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0)
        {
            this.showToast(userMessage);
        }
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is made once with empty text and reused for later messages.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track
     * when it was already playing the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Callers assign newPlaylist to the playlist field before calling, so the isEqualTo test
        // compares the service's list with the incoming one. When the service holds an unrelated
        // list (no match), the method returns without touching the service, and that list keeps
        // playing.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Try to keep the current track
                    int defaultIndex = servicePlaylist.getCurrentIndex();
                    if (defaultIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(defaultIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            defaultIndex = newPlaylist.indexOf(currentItem);
                            if (defaultIndex == -1)
                            {
                                defaultIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            defaultIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(defaultIndex))
                    {
                        newPlaylist.setCurrentIndex(defaultIndex);
                    }
                }
                // The new list takes the service's playback state, so rows draw the right state
                // before the service reports again.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist()
    {
        final Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.action.EXPAND",
                                                null,
                                                getApplicationContext(),
                                                Radio238114_PlaylistManager.class);

        // The published list has folder, modes and id but no tracks added; the manager expands
        // from the resource arrays named in the extras.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238114/radio_playlist_813003_740234_238114";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        final Playlist currentPlaylist = expander.build();
        Radio238114_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Radio238114_track_files);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Radio238114_track_titles);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Radio238114_track_descriptions);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio238114_track_types);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238114_playlist.json");
        // The manager saves the expanded list to the file itself, so the receiver does not save it
        // again.
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshProgress();
    }

    private void savePlaylistToFile()
    {
        final Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238114.PlaylistManager.action.SAVE",
                null,
                this,
                Radio238114_PlaylistManager.class);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238114_playlist.json");
        // The manager saves whatever list is published as current, so this list is published
        // before SAVE is sent.
        Radio238114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // The adapter is created once and gets later lists through setPlaylist, which keeps its
        // listeners.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_radio238114);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences savedStateStore = getPreferences(MODE_PRIVATE);
        if (savedStateStore != null)
        {
            // Restores the scroll position saved by savePlaybackPosition, defaulting to the top.
            final int listIndex = savedStateStore.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Unlike onServiceConnected, an explicit track here plays only when the service is
            // stopped or paused on another list; either way both auto-play requests are consumed.
            if (autoPlayTrack >= 0)
            {
                final boolean serviceMarkerValid =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMarkerValid))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                final boolean serviceMarkerValid =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMarkerValid))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private boolean isNotPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available or it reports a phone type other than
        // PHONE_TYPE_NONE; the ringtone entry and startSetRingtone depend on it.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void savePlaybackPosition()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is saved as the scroll position; -1, meaning no row
            // fully visible, is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            final SharedPreferences savedStateStore = getPreferences(MODE_PRIVATE);
            if (savedStateStore != null)
            {
                final SharedPreferences.Editor editor = savedStateStore.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The list's playback state name and current index are stored beside the
                    // scroll position.
                    if (playlist != null)
                    {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        final int savedIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", savedIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress()
    {
        boolean startProgressWhenReady = true;
        // With the refresh item present its action view becomes the progress layout; otherwise the
        // request waits in startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Clearing the action view restores the plain refresh icon; the pending request is
            // dropped too.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

}
