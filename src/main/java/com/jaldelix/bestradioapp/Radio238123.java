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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's row click
 * and context-menu listener, so the same instance is passed three times to AudioListAdapter in
 * refreshPlaylistView.
 */
public class Radio238123 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {


    /**
     * Background pass over the current playlist that brings the cache service's records in line
     * with the files on disk and with what the audio service is doing. It returns a Boolean
     * telling onPostExecute whether any record changed, and the list is redrawn only then.
     * cacheConnection creates a new task on every cache-service connection, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, as cacheConnection does; every step of doInBackground reads
         * the playlist and both services through this reference.
         */
        Radio238123 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and audio service are read once into locals, so a reassignment of those
            // fields while the loop runs does not change which list is walked; the cache service,
            // by contrast, is read from the activity at each use.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Whether queued downloads may start is decided once for the whole pass, not per
                // item.
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // playing is true only when the service holds this same list; when it does
                    // not, currentItem is the empty item, so no row is treated as the one now
                    // playing.
                    boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on every item, so cancelling from onStop ends
                    // the pass at the next row rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Items the cache service has never tracked are skipped entirely for
                            // the cache checks, though the playback-status block below still
                            // applies to them.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // The pin is removed when the cached file is missing.
                                if (cacheItem.pinned) {
                                    // if the item is pinned but was unavailable, make it unpinned
                                    if (!activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record that says DOWNLOADED and whose file exists gets its
                                    // flag set, so on the next pass it takes the pinned branch
                                    // instead; if the file is gone the state drops to NONE. Either
                                    // way the row changed, so result becomes true.
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        // if the item says downloaded, but is no longer, fix it
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded only when downloads are allowed, the
                                // item is downloadable and it is not a live stream. Otherwise a
                                // record still marked PLAYING or STREAMING is set to STOPPED when
                                // the service is on another list or on another item, so only the
                                // one current row can keep a live playback state.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !itemIsCurrent)) {
                                    // if the item says streaming but isn't any longer, fix it
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // For the current item the record is overwritten with the service's
                            // real state: STREAMING or PLAYING while playing, PAUSED while paused.
                            // A stopped service leaves the record as it is.
                            if (playing && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the pin and downloaded-file checks run;
                    // queued downloads are not started and no playback state is written.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // if the item is pinned but was unavailable, make it unpinned
                                    if (!activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        // if the item says downloaded, but is no longer, fix it
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // false when there is no playlist or no cache service, or when no record changed.
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean needUpdate = ((Boolean)result).booleanValue();
            // A cancelled task or an unchanged cache causes no redraw, and a missing RecyclerView
            // or adapter is tolerated.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and applies a loaded or expanded list to
     * the activity and, when it was already following this list, to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old version. A service with no playlist at all also counts as
                // playing the same list, so it is handed the new one.
                boolean playingSame = (audioService != null &&
                    (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist))));
                // The repeat and shuffle modes are read before the swap and copied onto the new
                // list, so the user's saved choices carry over into the reloaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // getCurrentPlaylist returning null means there is nothing waiting, and the broadcast then
                // changes nothing.
                Playlist newPlaylist = Radio238123_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synchronised first so its current index is
                    // carried into the new list, then the rows are rebuilt from it and the updated
                    // list is saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();     // always save playlist to write updated info
                    // The service receives the new object directly, so later changes made through
                    // the activity's list are seen by the service too.
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blinking time text when the service was left paused on this
                    // list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            } else if ("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the bundled resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, except that no save is started here;
                // expandPlaylist asks the manager to save after expanding. The refresh spinner is
                // hidden whether or not a new list arrived.
                boolean playingSame = (audioService != null &&
                    (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio238123_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner started by expandPlaylist or showRefreshAction.
                hideRefreshAction();
            } else if ("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
                // other string. Only ERROR_EXPANDING has a visible effect, hiding the refresh
                // spinner that an expansion started.
                String statusStr = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
     * Turns the audio service's local broadcasts into changes of the title, time text, seek bar,
     * play and pause buttons and row states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored entirely, so another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // While a track is being prepared the title shows the service's now-playing
                    // text, the pause button is shown, blinking stops with the time visible, and
                    // position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no-track text,
                        // which is then kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause shows the play button and starts the time text blinking; the Playing
                    // and Preparing cases stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's play indicator follows the
                // service; recyclerView is set in onCreate and assumed present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The same millisecond position drives both the seek bar and the formatted time
                // text; without a seek bar only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track string. Non-empty text that arrives
                // while the service is stopped becomes an empty title, unless the title currently
                // shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean sShowBuiltInControls = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentActivityHelper = new AndromoActivity.ParentReachability();

    /**
     * Taken from the binder in playbackConnection and cleared only in onDestroy, so it can still
     * hold the last service between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set from the moment bindService is called, serviceBound once the
     * connection arrives; together they stop onStart and playTrack from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when cacheConnection connects and read by CacheSyncTask, the context-menu cache actions
     * and isCacheFileAvailable; when it is null those actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * All three receivers go through this manager, so they see broadcasts sent inside this app
     * only.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * The track-info dialog contents live in these fields rather than in the dialog, so
     * onSaveInstanceState can store them and onCreate can restore them, and onPrepareDialog
     * rebuilds the dialog from them after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, set by the context menu and read when the progress
     * dialog is prepared; it is saved as a Parcelable so a fetch in progress is resumed after
     * recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no metadata. Asking again for that same
     * uri skips the network task and shows the dialog without stream details.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacheSyncTask cacheSyncTask;
    /**
     * True when the playlist comes from the manager rather than being built locally; it enables
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification, and cleared once the first
     * playlist and service are both present, whether or not track 0 was actually started.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * The refresh menu item, present only while needRefreshAction is set; showRefreshAction puts a
     * progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;


    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private AsyncInfoTask trackInfoLoader;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getDefaultIndex, and the share
     * fallbacks use it to name the app.
     */
    int appNameResId = -1;

    /**
     * Last text put in the title by setTrackTitle, kept even when the view is missing, so it can
     * be saved and shown again after recreation.
     */
    private String statusText;

    /**
     * -1 means no ringtone action is waiting. Both values are set before a permission prompt and
     * read back by onRequestPermissionsResult or onActivityResult, which clear them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType audioSource = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so quick repeated toggles replace the text on
     * screen instead of queueing several messages.
     */
    private Toast toast = null;

    /**
     * A swatch colour of -1 means none was supplied, and the controls frame keeps its background;
     * the tint is applied to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleActionTint) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleActionTint);
    }

    /**
     * These starting values remain only until applyToolbarColors first runs, which onCreate does
     * at its end.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * With -1 the colour is the text colour of the toolbar theme attribute, left unchanged when
     * that attribute is not set; any other value is used directly. The accent colour then starts
     * from that colour and is recomputed from the same theme when available.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int swatchTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                Context theme = ThemeUtils.getThemedContext(this, swatchTheme);
                themeColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int swatchTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            Context theme = ThemeUtils.getThemedContext(this, swatchTheme);
            themeAccentColor = ThemeUtils.getAccentColor(theme, themeColor);
        }


        // Each control is looked up and tinted only if the layout has it, so a layout without a
        // stop button, for example, is still handled.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private int toolbarSwatchColor;

    /**
     * Connection to AudioService. It shares the playlist with the service, starts any pending
     * auto-play, and refreshes the controls once the service is known.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself, so the
            // result of get can be null; the steps below check for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkAnimator != null) {
                    blinkAnimator.start();
                }
            }

            // Three cases: a service with no or an empty playlist receives ours; a service already
            // on the same list is kept and its copy is adopted here and in the adapter; a service
            // on some other list is left untouched, so opening this screen does not interrupt
            // other playback.
            if (playlist != null && audioService != null) {
                Playlist copiedPlaylist = audioService.getPlaylist();

                if (copiedPlaylist == null || copiedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(copiedPlaylist)) {
                    playlist = copiedPlaylist;		// use copied list to maintain status

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(copiedPlaylist);
                    }
                }
                // An explicit track from the AutoPlayTrack extra wins over the plain auto-play
                // flag, and both are cleared so the service connecting again later does not
                // replay.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // list. A service paused on this same list, for example, is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects and loads the cache data files and then starts a
     * fresh CacheSyncTask against the loaded records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;
            // Both file calls run before the sync task is created, so the task works on records
            // they have set up.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238123_cache.dat");
            // Each connection starts its own task; onStop cancels only the one held in
            // cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio238123.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    // toggles the current time text on and off while paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // currentTimeVisible holds the visibility to apply on the next tick and is flipped
                // after each one, so successive ticks alternate between shown and hidden.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * the asset-error path run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Polls the service position once a second while it plays. Each run schedules the next only if
     * the service is still playing, so the chain ends by itself on pause or stop, and
     * refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    // A position of -1 is treated as unknown and shown as 0:00 instead of being
                    // formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // The next run is posted on the seek bar when one exists, otherwise on the
                    // time text view; onStop removes callbacks only from the time text view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                    	setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                    	setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; used by whichever of
     * onServiceConnected or refreshPlaylistView runs first with both a playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Builds the share text from an item. Title "Night", no album, artist "Band", year "2001" and
     * a URL give "Night (Band, 2001) <url>". With no title only the URL is used, and with neither
     * the text is empty.
     */
    private String buildListeningText(AudioItem currentItem) {
        String curTitle = "";

        if (currentItem != null) {
            String title = currentItem.title;

            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket holds whichever of album, artist and year are present, in that order
                // and comma separated. Album "A" and year "1999" without artist, for instance,
                // give "Title (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                curTitle = title;

                // The uri is added only when the item says it can be shared, separated from the
                // title by one space.
                if (currentItem.hasShareableUri()) {
                    if (curTitle.length() > 0) {
                        curTitle += " ";
                    }
                    curTitle += currentItem.uri;
                }
            } else {
                // Without a title the uri is the whole text, even if the item does not mark it
                // shareable.
                String url = currentItem.uri;

                if (url != null && url.length() > 0) {
                    curTitle = currentItem.uri;
                }
            }
        }
        // An empty text stays empty instead of being formatted, so callers can see nothing was
        // found and use the app name instead.
        String shareBody = curTitle.length() > 0 ? getString(R.string.listening_to, curTitle) : "";
        return shareBody;
    }


    /**
     * Stores the wanted action and row, then checks the external-storage write permission. The
     * group id doubles as the permission request code, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private void startRingtoneAction(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            	!= PackageManager.PERMISSION_GRANTED)
        {

            // When the system says an explanation is due, the request is made only after the user
            // confirms; declining or cancelling clears the stored action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio238123.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already held the group id is mapped to the RingtoneManager type
            // and the action runs at once; the stored action is then cleared.
            switch (type) {
                case RADIO_CONTEXT_GROUP_RINGTONE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RADIO_CONTEXT_GROUP_NOTIFICATION:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RADIO_CONTEXT_GROUP_ALARM:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. onCreate passes 0 as the age
     * limit while track info is being restored and one day otherwise; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.LOAD", null, this, Radio238123_PlaylistManager.class);

        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238123_playlist.json");
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * A null uri counts as not new, so it neither starts a stream lookup nor picks the first
     * analytics label.
     */
    private boolean isNewBadHtml(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238123_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Clears the running task and pending item first, so onSaveInstanceState no longer saves a
     * fetch in progress. The dialog swap is posted rather than run directly, which also moves it
     * out of onPrepareDialog, the caller for streams already known to lack metadata.
     */
    private void showTrackInfo(final AudioItem _track, final TrackMetadata _metadata, final TrackInfo _trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    applyTrackInfo(_track, _metadata, _trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The first label is logged when the uri differs from lastBadHtml and the
                    // second when it matches; the stream callback sets lastBadHtml before calling
                    // here when no metadata came back.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(_track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track-info fields that onPrepareDialog shows, from stream metadata and file tags.
     */
    private void applyTrackInfo(AudioItem track, TrackMetadata metadata, TrackInfo trackInfo) {
        String shoutcast;

        // Real metadata is told apart from the shared empty instance by identity. With a song
        // title, track "Jazz" and song "Blue" give "Jazz", two line separators, then "Blue".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? track.title + separator + separator + metadata.getSongTitle() : track.title;
            // The stream section is five lines: online or offline depending on whether status is
            // non-zero, current and unique listeners, peak listeners, maximum listeners, then
            // bitrate.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }

        // An empty stream section hides its heading in the dialog; the description is copied from
        // the item whatever the source.
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are the file's tags, and are blanked here when there are none,
        // so those sections stay hidden in the dialog.
        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null ? trackInfo.year : "";
        trackInfoDescription = track.description;
    }

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the matching actions; they start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean canShareInToolbar = false;


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position and the group id selects the action, matching
        // onCreateContextMenu. An id of -1 goes to the superclass.
        int selectedPosition = item.getItemId();
        if (selectedPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info does not fetch anything here: it stores the item and opens the progress
        // dialog, whose onPrepareDialog starts the lookup.
        if (groupId == RADIO_CONTEXT_GROUP_AUDIO_DETAIL) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedPosition);

                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrack = selectedItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }

        // set when a track was started, to log the play event
        boolean logPlay = false;

        // Each remaining group id maps to one action on the row at selectedPosition; ids without a
        // case go to the superclass.
        switch (groupId) {
            case RADIO_CONTEXT_GROUP_RINGTONE:
                // Setting a sound needs two grants in turn: first the system write-settings
                // permission through a settings screen, then external storage inside
                // startRingtoneAction.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        startRingtoneAction(RADIO_CONTEXT_GROUP_RINGTONE, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(RADIO_CONTEXT_GROUP_RINGTONE, selectedPosition);
                    }
                }
                break;

            case RADIO_CONTEXT_GROUP_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        startRingtoneAction(RADIO_CONTEXT_GROUP_NOTIFICATION, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(RADIO_CONTEXT_GROUP_NOTIFICATION, selectedPosition);
                    }
                }
                break;

            case RADIO_CONTEXT_GROUP_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        startRingtoneAction(RADIO_CONTEXT_GROUP_ALARM, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(RADIO_CONTEXT_GROUP_ALARM, selectedPosition);
                    }
                }
                break;

            case OPTIONS_CONTEXT_GROUP_SHARE:
                // Shares the selected row as plain text; a missing item or playlist shows an error
                // toast and nothing is sent.
                if (canShare) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);

                        if (selectedItem != null) {
                            String userText = buildListeningText(selectedItem);
                            // When the row gives no text the message names the app instead, so the
                            // share text is never empty.
                            if (userText.length() == 0) {
                                userText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            String shareBody = userText;

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            int message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // notify that there's no playlist
                        int message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Downloads the row and plays it when done. The play request is wrapped in a
            // PendingIntent, together with a second PendingIntent that can reload the saved
            // playlist, and handed to the cache service either directly or through a DOWNLOAD
            // intent. Live streams and non-downloadable items are ignored.
            case RADIO_CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedPosition);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Every PendingIntent here gets its own request code from
                        // RequestCodes.next.
                        int playRequestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", selectedPosition);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238123_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio238123_PlaylistManager.buildLoadIntent(this, "Radio238123_playlist.json");
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        // Without a PendingIntent nothing is downloaded and the method returns at
                        // once, so no play event is logged.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with the autoplay flag
                        // and intent in extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        // Marks that a track was started, so the shared Play analytics event below
                        // is sent once.
                        logPlay = true;
                    }
                }
                break;

            // Download only, with the same eligibility rules and fallback intent as
            // download-and-play but no autoplay.
            case RADIO_CONTEXT_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case RADIO_CONTEXT_GROUP_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and resume are the same request: start the row through playTrack, which
            // restarts it from the service's point of view.
            case RADIO_CONTEXT_GROUP_AUDIO_PLAY:
            case RADIO_CONTEXT_GROUP_AUDIO_RESUME:
                playTrack(selectedPosition);
                logPlay = true;
                break;

            case RADIO_CONTEXT_GROUP_AUDIO_PAUSE:
                // Pause and stop act only when the service is on this list and the selected row is
                // its current item; other rows do nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case RADIO_CONTEXT_GROUP_AUDIO_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the saved resume position of the row to 0. For the row now playing the
            // service is stopped first.
            case RADIO_CONTEXT_GROUP_CACHE_SET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;

                    // For another row only the stored progress is reset, which needs a bound cache
                    // service; either way the rows are redrawn to drop the shown progress.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(selectedPosition), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(selectedPosition), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        // Update adapter for resume progress
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the downloaded copy through the bound cache service or, when it is not
            // bound, with a DELETE intent.
            case RADIO_CONTEXT_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only play and download-and-play set logPlay; every handled case returns true.
        if (logPlay) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238123");
        }
        return true;
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service; previous and next go
     * to the service only when it plays this list and otherwise just move this list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The service is given this list before the play request, so pressing play
                    // switches the service over from any other list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays this list's current index, or track 0 when there is no playlist.
                        intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio238123");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingThisPlaylist also proves audioService is non-null, so the service
                    // calls below are safe to make.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        // With no playback on this list only the highlighted row moves, and the
                        // rows are redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    switch (currentRepeatMode) {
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



    /**
     * Applies a shuffle mode to this list, to the service's list when one exists, and to the
     * PLAYLIST_MODE preference that getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        // The service's list may be a different object from ours, so both must be changed.
        Playlist copiedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (copiedPlaylist != null) {
            copiedPlaylist.shuffleMode = newMode;
        }

        // store value in settings
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // commit writes synchronously, so the new mode is stored before any later read.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so its changes show no toast.
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setter rather than through its
     * playlist, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String confirmMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // store value in settings
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Builds the row menu for a valid position. Each entry uses the row position as its item id
     * and the action as its group id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(RADIO_CONTEXT_GROUP_AUDIO_DETAIL, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephone; notification and alarm need only their
            // flags.
            if (this.canSetRingtone && isCellularPhone()) {
                menu.add(RADIO_CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(RADIO_CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(RADIO_CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(OPTIONS_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Both buttons share one handler, which tells them apart by the which argument; back or
     * outside touches go to the cancel handler.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelledHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(question).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelledHandler).create().show();
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up controls, the list and saved state, then obtains a playlist: directly from resource
     * arrays for a fixed list, or through the playlist manager for an expandable one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238123_activity_title);

        // The control bar is inflated from a stub; if inflation gives nothing the stub is hidden.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already held, and each click goes to onClick.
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

        // The RecyclerView must exist in the layout; it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so the default is resolved only once.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        // This local shadows the field and is also true when a fetch was still in progress, so
        // either case loads the playlist with no age limit.
        boolean showingTrackInfo = false;

        // Restores the track-info dialog contents, the title text, the spinner and refresh flags
        // and the expandable flag saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack picks a track to start; fromNotification suppresses the plain auto-play of
        // track 0.
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch that did not come from a notification; a recreation
        // never auto-plays.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // Only when the manager is idle: expandable lists are loaded through it and fixed lists
        // are built here, whereas a load already under way is left to finish and report by
        // broadcast.
        if (Radio238123_PlaylistManager.isLoading(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238123_track_types, R.array.Radio238123_track_files);

            if (this.playlistExpandable) {
                // Start expanding the playlist
                needRefreshAction = true;
                // An age limit of 0 while restoring track info, one day otherwise; the refresh
                // item is turned on for expandable lists.
                startLoadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Load the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // A fixed list is built from the resource arrays with the saved modes and the
                // class name as id, then shown at once.
                expander.folder = "Radio238123/radio_playlist_813003_740234_238123";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio238123_track_files, R.array.Radio238123_track_titles, R.array.Radio238123_track_descriptions, R.array.Radio238123_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // During a running load the expandable flag is recomputed only on a fresh launch,
            // since a recreation already restored it.
            if (savedInstanceState == null) {
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238123_track_types, R.array.Radio238123_track_files);
            }
            // Shows the spinner while the manager is still loading; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast removes it.
            if (Radio238123_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour as the tint.
        applyToolbarColors(-1);
    }

    /**
     * The base playlist is handed to the manager with setCurrentPlaylist before the EXPAND intent starts,
     * so the manager can find it there. The refresh spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    void expandPlaylist() {
        Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238123_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio238123/radio_playlist_813003_740234_238123";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The list handed over is built without addTracks, so it carries only folder, modes and
        // id; the track arrays travel below as resource ids.
        Radio238123_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238123_track_files);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238123_track_titles);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238123_track_descriptions);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238123_track_types);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238123_playlist.json");
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    // Hands the new playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Must run before the list comparisons below.
                Playlist.ensureInitialized();
                // Both callers assign the playlist field to newPlaylist first, so this checks
                // whether the service's list equals the new one; equal lists skip the index
                // search.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service on an unrelated list is not switched over, and the method returns
                    // without handing it anything.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    // The index is searched again when it is -1 or points at an item other than
                    // the one the service is playing. For example, the service's uri X at old
                    // index 4 and X at index 6 of the new list give index 6.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // current playing file info is missing, look it up in the new track list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list's rows show the same state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the new list once this point is reached.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist, scrolls back to the saved first row, and starts any pending
     * auto-play once a service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter; later calls only swap its playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238123));
        } else {
            AudioListAdapter customAdapter = (AudioListAdapter)adapter;

            if (customAdapter != null) {
                customAdapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState in onPause and before a refresh, so the list
        // reopens at the same row; the default is 0.
        SharedPreferences routePreferences = getPreferences(Context.MODE_PRIVATE);

        if (routePreferences != null) {
            int listIndex = routePreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play here only starts when the service is stopped, or when it is paused on a
            // different list, so a paused session on this same list is not restarted.
            // pendingAutoPlayTrack is consumed whether or not it played.
            if (pendingAutoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The view is looked up again after onStop drops references; a missing view means the text is
     * just not shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the row at pos on the service. The list's cursor moves even without a service, but
     * the play request needs both a service and a row.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            // Set first, so the service is handed a list already pointing at pos.
            playlist.setCurrentIndex(pos);
        }

        // The row comes from the adapter; no adapter means nothing plays.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(pos) : null;

        // The service takes this list before the play request, so the index sent refers to it.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the view makes the next refreshPlaybackUi write the service's now-playing
            // text into the title.
            trackTitleView = null;           // reset cached pointer

            // When not yet bound the same intent also binds; otherwise the controls are refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText always takes the text even when no title view exists, so it can be saved and
     * shown later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only with a service, a playlist and the service holding the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for an unbound cache service or a null or empty name; otherwise the cache service
     * turns the name into a path whose file must exist.
     */
    private boolean isCacheFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Negative positions are ignored, so a click on no row does nothing.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238123");
        }
    }

    /**
     * Fills the track-info dialog from the saved fields, or for the progress dialog starts the
     * lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the no-title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each of the five sections follows the same rule: an empty value hides its
                // heading, divider and text, and a value shows all three with the text.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by posting, since the
                        // text was only just set.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Starts one of three lookups: stream metadata for live streams, tags from a bundled
            // asset, or tags from a remote file. Each ends in showTrackInfo, which replaces this
            // dialog.
            final AudioItem track = pendingTrack;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream that already gave no metadata is not asked again and the dialog
                    // opens without stream details.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask.MetadataListener callback = new StreamInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // remember streams that returned no metadata
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, metadata, null);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, TrackMetadata.empty(), null);
                    }
                } else {
                    // The tag lookups supply no stream metadata, only the TrackInfo.
                    pendingTrack = track;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(track, TrackMetadata.empty(), trackInfo);
                        }
                    };
                    // Assets are opened through the playlist's folder when it has one; folder "F"
                    // and uri "a.mp3" give "F/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = track.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // On failure the dialog still opens, with the title and description
                            // only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        applyTrackInfo(track, null, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // Without a pending item the progress dialog is just closed and an error event
                // logged.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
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

    /**
     * Creates the progress dialog and the track-info dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and clears it, so its
                // result never opens the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(Radio238123.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio238123.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // reopened after recreation.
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
        return super.onCreateDialog(id);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Saved preference first, then this list, then the service, then SEQUENTIAL; a stored name
     * that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Only the preference is used, with OFF as default; a stored name that is not a RepeatMode
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * shows the spinner once the item exists.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears a remembered request, so a later menu creation does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the wanted action and, after confirmation, opens the system write-settings screen for
     * this package with request code 50; onActivityResult then checks the grant and continues.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Brings title, time and buttons in line with the service, but only when it plays this list.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the view reference was dropped, as playTrack and
                // onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();

                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing callbacks first prevents two update chains from running when
                        // this is called again during playback.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // An inactive service shows 0:00.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * setCurrentPlaylist must come before startService so that the manager finds the list when the SAVE
     * intent arrives.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.SAVE", null, this, Radio238123_PlaylistManager.class);

        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238123_playlist.json");
        Radio238123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A missing telephony service counts as a phone, so ringtone options stay available.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int message = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                message = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                message = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(message);
    }

    /**
     * Hands the track to SetRingtoneService, after checking for mounted external storage, a valid
     * row and a track that is not a live stream.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist currentPlaylist = playlist;

            if (currentPlaylist != null) {
                AudioItem track = (currentPlaylist.isValidIndex(trackIndex)) ? currentPlaylist.getItem(trackIndex) : null;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds work on any device, the phone ringtone
                        // only on a device with telephony; otherwise a toast says so.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int message = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // notify that there's no playlist
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of play and pause, looking the buttons up again if needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback on another list counts as not playing, so this screen shows play.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * The request code is the context-menu group id passed by startRingtoneAction, so it selects
     * the sound type; the grant must be the first result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RADIO_CONTEXT_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RADIO_CONTEXT_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RADIO_CONTEXT_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored action is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission was granted, start another call
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    // Runs the stored action again now that settings can be written; it then
                    // performs the storage permission check.
                    startRingtoneAction(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // permission was denied, cancel pending action
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Writes the first fully visible row, plus the list's playback state and current index, to
     * this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty or unlaid list, is stored as 0.
            int list_scroll = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (list_scroll == RecyclerView.NO_POSITION) {
                list_scroll = 0;
            }

            SharedPreferences routePreferences = getPreferences(Context.MODE_PRIVATE);

            if (routePreferences != null) {
                SharedPreferences.Editor routeSettings = routePreferences.edit();

                if (routeSettings != null) {
                    routeSettings.putInt("listIndex", list_scroll);
                    if (playlist != null) {
                        routeSettings.putString("playerState", playlist.playbackState.name());
                        routeSettings.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    routeSettings.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, the lookup in progress and the menu flags, which onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog, so the restored dialog scrolls to the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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

    /**
     * Supplies the audio_main layout for the screen.
     */
    @Override
    protected void setContentView() {
        int resLayout = R.layout.audio_main;
        setContentView(resLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The share item becomes an always-visible toolbar icon when allowed and is removed otherwise;
     * the refresh item exists only when needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (canShareInToolbar) {
            MenuItem option = menu.findItem(R.id.share);
            if (option != null) {
                option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (option != null) {
                    option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    option.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // disable refresh button
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and the blink timer before the activity goes away, so neither touches
     * its views afterwards.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkAnimator != null) {
            blinkAnimator.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, and unhandled items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;


        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle items set the mode and then are still passed on to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first so the rebuilt list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238123");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Shares the service's now-playing text and shareable uri when the service is active,
            // otherwise the current row of this list, otherwise a message naming the app.
            case R.id.share:
                String text = "";
                // The no-track string is not shared as a title.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasShareableUri()) {
                        text = (text.length() == 0) ? curItem.uri : text + " " + curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is inactive and this list has a current row.
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // Same fallback as the row share, naming the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * On return to an expandable list the manager's status decides: EXPANDED expands again, SAVED
     * reloads with a one-day age limit, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio238123_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the services and registers the receivers that onStop releases, then refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        audioSource = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once per start; the flags stop a second bind while one is
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, which onStop ensures for the
        // next start.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService is kept across onStop, so on a restart this uses the earlier reference
        // before the new connection arrives; on first start it does nothing.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, then cancels the sync,
     * unbinds both services, unregisters receivers and stops UI updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio238123_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling the background sync here lets its loop stop at the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The playback service is unbound only if a bind was made or pending.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the once-a-second position updates.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropped references are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed, along with any remembered request for it.
        hideRefreshAction();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog ids for showDialog; DIALOG_GETTING_INFO is the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context-menu group ids; the ringtone, notification and alarm ids also serve as permission
     * request codes.
     */
    private static final int RADIO_CONTEXT_GROUP_CACHE_DELETE = 19;
    private static final int RADIO_CONTEXT_GROUP_CACHE_SET_PROGRESS = 18;
    private static final int RADIO_CONTEXT_GROUP_AUDIO_STOP = 17;
    private static final int RADIO_CONTEXT_GROUP_AUDIO_PAUSE = 16;
    private static final int RADIO_CONTEXT_GROUP_AUDIO_RESUME = 15;
    private static final int RADIO_CONTEXT_GROUP_AUDIO_PLAY = 14;
    private static final int RADIO_CONTEXT_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int RADIO_CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int RADIO_CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int RADIO_CONTEXT_GROUP_AUDIO_DETAIL = 6;
    private static final int OPTIONS_CONTEXT_GROUP_SHARE = 4;
    private static final int RADIO_CONTEXT_GROUP_ALARM = 3;
    private static final int RADIO_CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int RADIO_CONTEXT_GROUP_RINGTONE = 1;

}
