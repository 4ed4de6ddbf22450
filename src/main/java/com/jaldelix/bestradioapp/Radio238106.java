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
 * Registers itself as the click listener for the play, pause and stop buttons in onCreate and
 * passes itself three times to the AudioListAdapter built in setupRecyclerAdapter, so row taps
 * reach onItemClick and row menus reach onCreateContextMenu. Menu entries follow one convention
 * throughout: the group id names the action and the item id carries the row position.
 */
public class Radio238106 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Theme attribute that applyToolbarColors resolves to a toolbar theme resource; when it
     * resolves to 0 no themed text or accent color is read and the color fields keep their
     * previous values.
     */
    private static final int TOOLBAR_THEME = R.attr.toolbar_theme;

    private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

    // Retained instance state properties
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText"; AudioServiceReceiver compares it with
     * the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Color used for the control icons and texts; applyToolbarColors replaces it with the toolbar
     * theme's text color or with the primary passed in from onToolbarSwatchReady.
     */
    private int toolbarPrimary = -536870913;
    /**
     * Recomputed from the toolbar theme each time applyToolbarColors runs, with toolbarPrimary as
     * the fallback when the theme attribute is missing.
     */
    private int toolbarAccent = -536870913;
    // Assigned in onStart() from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;
    // Background color of the music controls
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    /**
     * True from the moment a bind to AudioService is requested until onStop unbinds. onStart
     * checks it together with serviceBound so a bind already issued by playTrack or an earlier
     * onStart is not repeated, and onStop unbinds when either flag is set because the connection
     * may not have reported yet.
     */
    private boolean serviceStartRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share actions: onCreateContextMenu adds a
     * row entry only when the matching flag is true, and onContextItemSelected checks the flag
     * again before acting. All four start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by onCreateOptionsMenu: when false the share item is removed from the inflated menu,
     * when true it is pinned to the action bar with a share icon.
     */
    private boolean shareMenuShown = false;
    // Track Info dialog position in case it was rotated
    int trackInfoScrollY;
    // Fields for implementing Track Info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The six trackInfo strings are written by fillTrackInfo, read by onPrepareDialog for dialog 2
     * and saved one by one in onSaveInstanceState so the dialog can be rebuilt after rotation; a
     * null or empty value hides that row.
     */
    String trackInfoDescription;
    // This is the AudioItem for which we are getting track info
    AudioItem pendingAudioItem;
    // Async task for getting track info from a URL or asset
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata request returned TrackMetadata.empty();
     * isNewBad7Html compares item uris with it so that stream is not queried again, and
     * showTrackInfo uses the same test for its analytics label. It survives recreation under
     * "LastBad7Html", and volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBad7Html;
    /**
     * Static, so one instance is shared by every Radio238106 activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true the playlist
     * comes from Radio238106_PlaylistManager (load, expand, save) and onStop and onRestart keep
     * the saved copy current; when false onCreate builds the playlist from resources and the
     * manager is not involved. Saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start that did not come from a notification. It is consumed once, by
     * onServiceConnected or setupRecyclerAdapter, whichever first finds both the playlist and the
     * service: track 0 starts if the service is stopped, or paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a retained instance before recreation and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; null before the menu exists or when the refresh
     * item was removed, in which case showRefreshAction only records the request in
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should appear once the menu exists; onCreateOptionsMenu
     * replays showRefreshAction when it is set, hideRefreshAction clears it, and it survives
     * recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set in onCreate from the
     * expandability check or restored from "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same list, after which the activity and the service change one
     * shared object.
     */
    private Playlist playlist;
    private AsyncInfoTask loadingTask;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Each receiver field is non-null exactly while registered with broadcastManager: onStart
     * creates and registers one when the field is null, onStop unregisters and clears it, so a
     * repeated onStart does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * -1 until onCreate picks AppUtils.getDefaultIndex; passed to AppUtils.getAppName to build the
     * fallback share text.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request: the code is 1 (ringtone), 2 (notification) or 3 (alarm), the same
     * numbers used as context-menu group ids and permission request codes, and the target is the
     * row position. Both are -1 when nothing is pending; they must keep their values while a
     * permission dialog or the system settings screen is open, because the outcome arrives in a
     * separate callback.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTarget = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; audioService itself is
     * not cleared on disconnect, only in onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Visibility the blink callback applies next; flipped on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the thread that built the
     * activity; showTrackInfo and onPrepareDialog route their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent. onServiceConnected plays
     * it as soon as both playlist and service exist, while setupRecyclerAdapter plays it only when
     * the service is stopped or paused on another playlist; either path resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases the type name and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share message for one item. With a title, the optional parts go in parentheses
     * separated by commas and a shareable uri follows after a space; without a title only the uri
     * is used. For title "Song", no artist, album "Live", year "1999" and shareable uri "u" the
     * inner text is "Song (Live, 1999) u". An empty result returns "" so callers can substitute
     * the app-name message.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        // Do we have an AudioItem?
        if (item != null) {
            // Does it have a title?
            String trackTitle = item.title;
            // An empty title takes the uri-only branch, the same as a null title.
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                // Get artist, album, and year strings
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Do we have any?
                final boolean haveArtist = (artist != null) && (artist.length() > 0);
                final boolean haveAlbum = (album != null) && (album.length() > 0);
                final boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title never gets "()".
                if (haveArtist || haveAlbum || haveYear) {
                    // Add track title to Now Playing text (we'll append Uri later)
                    text += trackTitle + " (";
                    // Add artist, album and year to Now Playing text
                    if (haveArtist) {
                        // The nested branches place ", " only between parts that exist: artist and
                        // year without album give "Artist, 1999", album and year give "Album,
                        // 1999", and year alone gives "1999".
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                            if (haveYear) text += ", " + year;
                        } else {
                            if (haveYear) text += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveYear) text += ", " + year;
                        } else {
                            if (haveYear) text += year;
                        }
                    }
                    // Closes the group opened right after the title.
                    text += ")";
                } else {
                    // Add track title to Now Playing text (we'll append Uri later)
                    text += trackTitle;
                }
                // Does it have a Uri?
                if (item.hasShareableUri()) {
                    // Append... (" ")Uri
                    if (text.length() > 0) text += " ";
                    // The space check guards the join; text is already non-empty here because the
                    // title was added above.
                    text += item.uri;
                }
            } else {
                // We don't have a title. Use the Uri, if we have one. Don't append anything else.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text += item.uri;
                }
            }
        }

        // R.string.listening_to is a format string whose single argument is the assembled text;
        // empty text skips the formatting so the caller receives "" rather than a message with
        // nothing in it.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /* Ensure that we have WRITE_EXTERNAL_STORAGE permission before calling setRingtoneOrSound */
    private void setRingtoneWithPermission(int type, int index) {
        // Save selected type and index in case we need to ask for permission
        pendingRequestCode = type;
        // Runs one ringtone action once writing to storage is allowed; type 1, 2 or 3 picks
        // ringtone, notification or alarm and index is the row position. Without permission it
        // asks, with an explanation dialog first when the system advises one, and returns;
        // onRequestPermissionsResult finishes the job from the fields saved here. With permission
        // it calls setRingtoneOrSound at once and clears the fields. Saving before the check
        // matters because the dialog listeners and the permission callback read these fields
        // later.
        pendingRequestTarget = index;

        // Check for write permission from external storage
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Also reached from onActivityResult after the write-settings screen, so the user may see
        // two prompts in a row: the system settings page first, then the storage permission.
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system with pendingRequestCode as the request
                                // code, so onRequestPermissionsResult's switch on 1, 2 or 3
                                // matches; any other button forgets the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Radio238106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                            }
                        });
                // Stops here; the permission request, if any, is started by the dialog's positive
                // button.
                return;
            }
            // Request the permission. The result will be received in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            // type doubles as the request code so the result can be mapped back to a ringtone
            // kind.
            return;
        }

        // We already have permission: Do it right now.
        switch (type) {
            // Maps the code to the RingtoneManager type; values other than 1, 2 and 3 do nothing
            // but still clear the pending fields below.
            case 1:
                setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // We handled the operation: Clear saved values
        pendingRequestCode = -1;
        // The pending values are consumed, so a later onActivityResult cannot repeat the action.
        pendingRequestTarget = -1;
    }

    /**
     * Asks Radio238106_PlaylistManager to read the playlist saved as Radio238106_playlist.json,
     * passing maxAgeMillisecs as the age limit. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the latter starts
     * expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAgeMillisecs) {
        // Start the playlist manager service to load the playlist
        Intent intent = new Intent(
                "com.jaldelix.bestradioapp.Radio238106.PlaylistManager.action.LOAD", null,
                this, Radio238106_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238106_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Connection to AudioService. On connect it takes the service object from the binder,
     * refreshes the controls and reconciles playlists: if the service already holds a non-empty
     * list that isSameAs ours, ours is swapped for the service's instance; if the service holds
     * none, ours is given to it; a different non-empty list in the service is left alone. Pending
     * auto-play requests are served afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to the AudioService, get its reference from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Is the service playing our playlist, and is it paused?
            if ((audioService != null) && isPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Blink the elapsed time
                startTimeBlink();
            }
            // Are we loading a playlist?
            if ((playlist != null) && (audioService != null)) {
                // Is there a playlist running in the service?
                Playlist existingPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so ours replaces it in the else
                // branch.
                if ((existingPlaylist != null) && (existingPlaylist.size() != 0)) {
                    if (playlist.isSameAs(existingPlaylist)) {
                        // Yes: It's the same: Sync local playlist with it
                        playlist = existingPlaylist;
                        // Sets the same player type value 3 that the play intents in this class
                        // put in PLAYER_TYPE, and clears the service's auto-play flag as every
                        // other hand-over here does.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Update list adapter to use the current playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // No: Replace it with this one
                    audioService.setPlaylist(playlist);
                    // Same hand-over as above, for a service that had no playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Did we get a request to auto-play this playlist?
                if (autoPlayTrack >= 0) {
                    // An explicit track request wins and plays here without checking the service
                    // state; both auto-play requests are then considered done.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Default auto-play starts track 0 only when the service is stopped, or paused
                    // on a different playlist, so it does not interrupt something already playing.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it calls switchFile and loadFile with this
     * screen's cache file names and starts a CacheSyncTask, which reads activity.audioCacheService
     * and activity.playlist on a background thread; that is why the task is started only after the
     * field is set here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to the AudioCacheService, get its reference from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238106_cache.dat");
            // A new task per connection; onStop cancels the one stored in cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio238106.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    /**
     * Final step of a track info request, called from the task callbacks and the asset error path.
     * The task and pending item are cleared immediately, before posting, so a save or cancel in
     * between sees nothing in progress; the dialog work goes through the handler, which runs it on
     * the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata,
            final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // Closes progress dialog 3 before dialog 2 appears; removeDialog also makes the
                // next request build a fresh progress dialog.
                removeDialog(3);
                fillTrackInfo(item, metadata, trackInfo);
                // A new result starts at the top; only a saved instance state restores a scroll
                // offset.
                trackInfoScrollY = 0;
                Radio238106.this.showingTrackInfo = true;
                // showDialog(2) triggers onPrepareDialog, which copies the fields filled above
                // into the dialog's views.
                showDialog(2);

                // For a live stream whose metadata came back empty, lastBad7Html was already set
                // to this uri, so isNewBad7Html returns false and the label is "Invalid 7.html".
                Analytics.trackEvent("Radio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /* Fill the Track Info fields from the item and its stream metadata */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo trackInfo) {
        // Fills the trackInfo fields for dialog 2. Stream metadata, when present, adds the song
        // title to the title and builds a five-line statistics block; file tags from trackInfo
        // fill artist, album and year.
        String shoutcastText;
        // Does the stream have any metadata?
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            // Metadata counts as present only when it is non-null and not the very object
            // TrackMetadata.empty() returns, since the check uses == rather than equals.
            String line_separator = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line, then the song,
            // e.g. "Station", "", "Song X" on three lines; with an empty song title only the item
            // title is shown.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + line_separator + line_separator + metadata.getSongTitle()
                    : item.title;
            // A status other than 0 selects the online text. Each statistic gets its own line:
            // status, current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line_separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(line_separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(line_separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(line_separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            // We have no metadata: Just show the stream title
            trackInfoTitle = item.title;
            // Empty text makes onPrepareDialog hide the statistics rows.
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are the file's tags, and are cleared when there are none so
        // onPrepareDialog hides those rows.
        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null ? trackInfo.year : "";
        trackInfoDescription = item.description;
    }

    /* Set the mode in the playlist, audioService, and cached preference, and notify via toast if toast != null */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Applies a shuffle mode everywhere it is read: the local playlist, the service's playlist
        // (which may be the same object) and the PLAYLIST_MODE preference, which
        // resolvePlaylistMode consults first. The parameter named toast shadows the Toast field; a
        // null or empty string shows no message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a resolvePlaylistMode call right after sees the
                // new value.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /* Set the mode in the playlist, audioService, and cached preference, and notify via toast if toast != null */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Same pattern for the repeat mode, except that the service receives it through
        // setRepeatMode. resolveRepeatMode reads only the REPEAT_MODE preference, so the onClick
        // repeat cycle advances only because this method stores the new name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Builds a two-button prompt; one listener handles OK and Cancel and tells them apart by its
     * which argument, while cancelListener covers Back or a touch outside the dialog.
     */
    private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows either Play or Pause. Playing counts only when the service holds our playlist, so
     * playback started from another screen leaves this screen showing Play. The lookups are
     * retried whenever a button field is still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Are we playing the right playlist?
        boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();
        // Do we have a Play button?
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play button: Hide if playing, else show
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Do we have a Pause button?
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Pause button: Show if playing, else hide
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Check whether the cached file for this path exists */
    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with a null or empty path; otherwise the service
        // maps the path to a file whose existence is checked. CacheSyncTask calls this from its
        // background thread.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when html is non-null and differs from lastBad7Html; null gives false. Example: after
     * stream "s" returned empty metadata, lastBad7Html is "s", so a second request for "s" gets
     * false and shows empty metadata without a network call, while any other uri gets true.
     */
    private boolean isNewBad7Html(String html) {
        if ((html != null) && !html.equals(lastBad7Html)) {
            return true;
        }

        return false;
    }

    /* Ask user for permission to modify system settings */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // Save selected type and target index
        pendingRequestCode = type;
        // Like setRingtoneWithPermission, saves the request first and then explains why system
        // settings access is needed. OK opens the system write-settings screen for this package
        // with request code 50; onActivityResult checks canWriteSettings and, if allowed,
        // continues with the storage permission step. Cancel, any other button or dismissing the
        // prompt forgets the request.
        pendingRequestTarget = index;

        // Show request and wait for user response
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission. The result will be received in onActivityResult().
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme with this app's id opens the settings page
                                // for this app directly.
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User denied request: Clear saved values
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User dismissed the dialog: Clear saved values
                        pendingRequestCode = -1;
                        pendingRequestTarget = -1;
                    }
                });
    }

    /* Bring the playlist running in the service in line with a newly loaded playlist */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping the service's
        // position. If the service has no playlist it just receives the new one. If its playlist
        // is neither equal to ours nor the same list as the new one, the method returns and the
        // service keeps it. Otherwise the current index is carried over and the service's playback
        // state copied before the hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // In PlaylistManagerReceiver the playlist field already points to newPlaylist when
                // this runs, so this compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the one the
                    // service reports as current; otherwise that item is searched in the new list,
                    // by item first and then by uri. Example: the service says index 4, the item
                    // there differs from getCurrentItem(), and that item's uri sits at position 2
                    // in newPlaylist, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // -1 or any other out-of-range result leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows show the same playing or paused
                // state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and re-texted for
     * every later message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int primary) {
        // -1 means no primary was supplied: the text color of the toolbar theme is used, or, if
        // the theme attribute is missing, toolbarPrimary keeps its old value; any other value is
        // taken as is. The accent is recomputed from the theme on each call. The primary color
        // then tints the play, pause and stop icons (SRC_IN keeps their shapes) and colors the
        // title and time texts.
        if (primary == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, TOOLBAR_THEME);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarPrimary = primary;
            }
        } else {
            toolbarPrimary = primary;
        }
        toolbarAccent = toolbarPrimary;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, TOOLBAR_THEME);
        if (toolbarThemeId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarPrimary);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarPrimary);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarPrimary);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony; each
     * failed check shows a long toast naming the problem. When every check passes,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // On devices without telephony only notification and alarm sounds can be
                        // set.
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The service's reply comes back as RINGTONE_SET or ERROR, the two
                            // actions SetRingtoneReceiver is registered for.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTrackTitle(String title) {
        // Stored first so the text survives even when the view is missing; setting trackTitleView
        // to null elsewhere forces a fresh lookup here.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and reuses it; unlike trackTitleView, onStop does not clear this
     * reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            // If we don't have a reference, try to get one
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Blink callback run by BlinkTimer: each tick toggles the elapsed-time view between visible
     * and invisible. Nothing happens until timeCurrentView has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /* Stop blinking the elapsed time and keep it visible */
    private void showTimeSteady() {
        // Stops blinking and forces the time visible, because the blink may have ended on an
        // invisible tick.
        if ((timeBlinker != null) && (timeCurrentView != null)) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /* Start blinking the elapsed time */
    private void startTimeBlink() {
        // Started for a paused player; the Preparing, Stopped and Playing states call
        // showTimeSteady to end it.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /* Update the playlist so that the track position moves to the specified track, then send PLAY */
    private void playTrack(int position) {
        // Plays a row: our current index moves first so the service starts from the right place,
        // the item comes through the adapter, and the play action is sent with TRACK_INDEX only
        // when a service reference exists. If the service is not bound yet it binds with the same
        // intent and returns, and onServiceConnected refreshes the controls. Without a service
        // reference nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        // Do we have an item and an AudioService connection?
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updatePlaybackUi fetch the new now-playing text,
            // since it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // Make sure that audio service is bound so that we get updates as it plays
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238106");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id is the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and its item id is the row position, which onContextItemSelected reads back.
        // Entries are added only for valid positions, and the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Converts a RingtoneManager type into the word used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist. A builder carrying this screen's folder,
     * the current shuffle and repeat modes and the class name as id is handed over through a
     * static setter, while the intent carries the resource ids of the track files, titles,
     * descriptions and types. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner shown here is hidden on either.
     */
    private void expandPlaylist() {
        // Start the playlist manager service to expand (or refresh) the playlist
        Intent intent = new Intent(
                "com.jaldelix.bestradioapp.Radio238106.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio238106_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio238106/radio_playlist_813003_740234_238106";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = resolvePlaylistMode();
        playlistBuilder.repeatMode = resolveRepeatMode();
        playlistBuilder.id = getClass().getName();
        // Hand the playlist over directly because intent extras can't include arbitrary Java objects
        Radio238106_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238106_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238106_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238106_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238106_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238106_playlist.json");
        // The EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist, unlike the
        // LOADED branch; saving after expansion is requested here through this extra instead.
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whether it is playing, paused or
     * stopped; broadcasts and buttons use it to tell this screen's playback from another screen's.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows the playlist: the adapter is created on the first call and re-pointed at the new
     * playlist afterwards, then the list scrolls to the "listIndex" saved by savePlaybackState, 0
     * when none. Finally it serves pending auto-play when both playlist and service exist;
     * otherwise the requests wait for onServiceConnected.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio238106));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Do we have a saved list index?
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            // Scroll to saved list index
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Are we waiting to play the playlist?
        if ((playlist != null) && (audioService != null)) {
            // Did we get a request to auto-play this playlist?
            if (autoPlayTrack >= 0) {
                // Is there a playlist running in the service?
                boolean playlistIsEqual = playlist.isSameAs(audioService.getPlaylist());
                // Here a requested track plays only if the service is stopped or paused on another
                // list, and the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without a pending default auto-play there is nothing more to do.
                    return;
                }
                boolean playlistIsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsEqual)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so one pass with a connected service consumes both
            // auto-play requests.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode precedence: the stored preference, then the local playlist, then the service,
     * then SEQUENTIAL. The stored name goes through valueOf, which throws IllegalArgumentException
     * when it names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode result = null;

        /* First: Check for set value */
        SharedPreferences settings = getAudioPreferences();
        String storedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (result == null) {
            /* Second: Check Playlist object */
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            /* Third: Check AudioService */
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * The repeat mode comes only from the preference, defaulting to OFF; playlist and service
     * values are not consulted, and a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first fully visible row, 0 when there is none such as for an empty list, in the
     * activity's private preferences for setupRecyclerAdapter, plus the playlist's playback state
     * name and current index. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        // Do we have a layoutManager?
        if (layoutManager != null) {
            // Save current list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from API
     * 23 the user must allow it on the system screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout. Without the menu item yet,
     * progressWhenReady is set and onCreateOptionsMenu repeats this call.
     */
    private void showRefreshAction() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferred = false;
        }
        progressWhenReady = deferred;
    }

    /* Reset the SeekBar and the elapsed time */
    private void resetProgress() {
        // Make sure seekbar has been located
        if (seekBar == null) {
            // Resets both displays to the start of a track, looking the seek bar up first when it
            // has not been found yet.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Clears the action view and any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /* Update the SeekBar position and time text based on current state */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time from audioService.getPosition(), showing "0:00" for -1,
        // and reposts itself after 1000 ms while the service is playing, so the chain ends by
        // itself on pause or stop. It posts through the seek bar when present, else through the
        // time view; updatePlaybackUi removes and reposts it, and onStop removes it.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Are we playing?
                    if (audioService.isPlaying()) {
                        // Yes: Update again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Are we playing?
                    if (audioService.isPlaying()) {
                        // Yes: Update again in 1 second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Writes the current playlist to Radio238106_playlist.json through the manager, handing the
     * object over with the static setter as expandPlaylist does. The PLAYLIST_SAVED reply needs no
     * action.
     */
    private void savePlaylist() {
        // Start the playlist manager service to save the playlist
        Intent intent = new Intent(
                "com.jaldelix.bestradioapp.Radio238106.PlaylistManager.action.SAVE", null,
                this, Radio238106_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238106_playlist.json");
        Radio238106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* Update playback state UI elements */
    private void updatePlaybackUi() {
        // Is the service active and playing the same playlist we are showing?
        if ((audioService != null) && isPlaylistPlaying()) {
            // Update title & elapsed time if the service can provide it
            if (audioService.isActive()) {
                // Do we have a title?
                if (trackTitleView == null) {
                    // No: Update it
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Update elapsed time
                int position = audioService.getPosition();
                // Brings the controls in line with the service, but only when it holds our
                // playlist. For an active service the title is refreshed only if trackTitleView is
                // null, which playTrack and onStop arrange, the time is set from the position, and
                // a playing service gets the progress updater restarted; removeCallbacks first
                // keeps a single repeating chain. An inactive service shows "0:00". The play/pause
                // buttons follow isPlaying in both cases.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Are we playing?
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Yes: Start update after 1 second
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Update Play/Pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238106_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLOR;
    }

    /**
     * The parent activity class names come from the activity_000_classes array.
     */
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
        // Answered through the static parentReachability shared by all instances.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen?
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If writing is now allowed and a request is pending,
            // the storage permission step runs next; otherwise the request is forgotten. The
            // superclass still receives every result.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestTarget != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestTarget);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts registered through LocalBroadcastManager in onStart. Every
     * action is ignored unless the service holds our playlist, so playback started elsewhere does
     * not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // If our playlist is not playing, we have nothing to show here
            if (!isPlaylistPlaying()) return;
            // Switch on action to do the thing for the intent
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                // The state name becomes a PlaybackState through valueOf, so it must match a
                // constant exactly.
                String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // Update state
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: title from the service, the Pause button, and a steady time at
                    // 0:00 while the track loads.
                    case Preparing:
                        // Get track title (may not have been set yet)
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Switch to pause icon
                        updatePlayPauseButtons(true);
                        // Keep elapsed time steady
                        showTimeSteady();
                        // Set time position to 0
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped: progress reset, the Play button, and a steady time.
                    case Stopped:
                        // Clear time position
                        resetProgress();
                        // Switch to play icon
                        updatePlayPauseButtons(false);
                        // Keep elapsed time steady
                        showTimeSteady();
                        // Clear the title unless it's "No track"
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Keeps "No track" so a stopped player with no track still says so;
                            // any other text is blanked.
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlaybackUi restarts the progress updater and the time stops
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        // Switch to pause icon
                        updatePlayPauseButtons(true);
                        // Keep elapsed time steady
                        showTimeSteady();
                        break;
                    // Paused: the Play button and a blinking time; the progress updater stops on
                    // its own because the service no longer reports playing.
                    case Paused:
                        // Switch to play icon
                        updatePlayPauseButtons(false);
                        // Blink the elapsed time
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Update track in the list as needed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row indicators depend on the service state, so the whole list is redrawn after
                // every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0; the seek bar is updated only once it
                // has been found.
                if (seekBar != null) {
                    // Get new position from the event Intent and update seekbar and text
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Get new position from the event Intent and update text
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows "No track". Non-empty text is blanked when the service is
                // stopped and the title is not already "No track"; for example a text that arrives
                // right after a stream stopped leaves the title empty.
                String nowPlayingText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // Is there text?
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No: Show "No track"
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Is the service stopped and is there a title that's not "No track"?
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Yes: Clear the title
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title stays.
                String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Task to bring the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Brings each tracked item's cache record in line with the files on disk and with the
         * player, on a background thread. activity must be set before execute because
         * doInBackground reads its fields directly. It returns whether any record changed, and
         * onPostExecute redraws the list on the main thread. onStop cancels it, and the loops
         * check isCancelled between items.
         */
        Radio238106 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // References taken once at the start; later reassignments in the activity do not
            // affect this run.
            AudioService audioService = activity.audioService;
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Do we have a playlist and a cache service?
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so every queued item in one pass sees the same answer.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of that list's track.
                    AudioItem currentItem = playlistMatches ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    // Loop and update CacheItem states
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        // Get playlist item
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Are we managing this item?
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                // Yes: Get its CacheItem
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // An item marked to keep loses that mark unless its cached file
                                // exists. A downloaded item gains the mark when the file exists
                                // and otherwise drops back to NONE.
                                if (cacheItem.pinned) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only with network, and only when they
                                // can be downloaded and are not live streams; otherwise they stay
                                // QUEUED until a later run, and a run starts on every cache
                                // service connection.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    // Starting playback requires downloading the file
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!playlistMatches || !isCurrentItem)) {
                                    // Reset status if the item is no longer playing
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    // Marked as changed so the list drops the stale playing
                                    // indicator of a row that is no longer the service's current
                                    // track.
                                    changed = true;
                                }
                            }
                            // Did it match the current track?
                            if (playlistMatches && isCurrentItem) {
                                // Yes: Update it to reflect audioService's status
                                CacheItem.CacheState cacheState;
                                // The current item mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED when paused; in any other state continue skips
                                // the update and changed stays as it was.
                                if (audioService.isPlaying()) {
                                    // It's playing
                                    cacheState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    // It's paused
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // It's not playing
                                    continue;
                                }
                                activity.audioCacheService.setStatus(itemUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Loop and update CacheItem states
                    int count = playlist.size();
                    // Without a service only the file checks run: pinned items lose the mark when
                    // the file is gone, and downloaded items gain it or fall back to NONE. Queued
                    // downloads and playing states wait for a run with the service.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        // Get playlist item
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Are we managing this item?
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                // Yes: Get its CacheItem
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A pinned item whose file exists needs no change and does
                                        // not count as changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(itemUri, false);
                                } else {
                                    // Items that are neither pinned nor downloaded are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Return true if an icon was updated
            return changed;
        }

        /**
         * Runs on the main thread; the cancellation check keeps a task cancelled in onStop from
         * touching the list.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Are we still running, and did we change something in doInBackground?
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                // Yes: Update list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the manager's replies. LOADED and EXPANDED install the new playlist with the stored
     * shuffle and repeat modes, sync it with the service and show it; NOT_LOADED falls back to
     * expanding; ERROR hides the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it checks whether the service holds
                // nothing or the list this screen showed until now.
                boolean matchedPlaylistPlaying = (audioService != null) &&
                        (
                                (audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Resolved before the replacement as well, so resolvePlaylistMode falls back to
                // the old playlist's mode when no preference is stored.
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // The manager passes the playlist object back through a static getter, the
                // counterpart of setCurrentPlaylist.
                final Playlist loadedPlaylist = Radio238106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist's stored repeat and shuffle modes are overridden by
                    // resolveRepeatMode() and resolvePlaylistMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // Update the list in the UI
                    setupRecyclerAdapter();
                    // The loaded list is written back at once, so the saved file carries the
                    // overriding modes.
                    savePlaylist();
                    // Was the service running our playlist or none?
                    if (matchedPlaylistPlaying) {
                        // Yes: Give it the loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the hand-over the controls and, for a paused service, the blinking
                    // time are refreshed.
                    updatePlaybackUi();
                    // Is the service playing our playlist, and is it paused?
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Yes: Blink the elapsed time
                        startTimeBlink();
                    }
                }
            } else if ("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: Build a new one
                expandPlaylist();
            } else if ("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED steps except that it neither saves nor refreshes the
                // controls, and it hides the spinner even when no playlist came back.
                boolean matchedPlaylistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                final Playlist expandedPlaylist = Radio238106_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // Update the list in the UI
                    setupRecyclerAdapter();
                    // Was the service running our playlist or none?
                    if (matchedPlaylistPlaying) {
                        // Yes: Give it the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra goes through PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the screen.
                String statusText = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_SAVING:
                            break;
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

    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and starts at its current index, or 0 without a
        // playlist; pause and stop just send the action. Prev and next move the service when it
        // holds our list, and otherwise only the local current index, redrawing the list. Shuffle
        // toggles between SEQUENTIAL and SHUFFLE and repeat cycles OFF, ONE_TRACK, ALL_TRACKS. The
        // play, pause and stop buttons need a service reference and do nothing without one.
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238106");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Update the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    // Update the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = resolvePlaylistMode();
            // Any mode other than SEQUENTIAL becomes SEQUENTIAL, so the toggle lands on one of the
            // two modes.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Set the mode in audioService and playlist, and the cached preference, and notify via toast
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Set the mode in audioService and playlist, and the cached preference, and notify via toast
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Get the repeat mode
            Playlist.RepeatMode mode = resolveRepeatMode();
            switch (mode) {
                case OFF:
                    // Set the mode to ONE_TRACK and notify via toast
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Set the mode to ALL_TRACKS and notify via toast
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Set the mode to OFF and notify via toast
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id is the row position and the group id the action, as set up by
        // onCreateContextMenu. An id of -1 or an unknown group goes to the superclass. The result
        // is true for every listed group, even when its checks made it do nothing.
        int requestCode = item.getItemId();

        if (requestCode != -1) {
            int ringtoneType = item.getGroupId();

            switch (ringtoneType) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(requestCode);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            // Dialog 3 shows progress, and its onPrepareDialog starts the fetch
                            // for pendingAudioItem, so the item must be set before showDialog.
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; the storage permission step
                        // follows on either path.
                        if (canWriteSettings()) {
                            // Request access to external storage, and call setRingtoneOrSound when permission is granted
                            setRingtoneWithPermission(1, requestCode);
                        } else {
                            // Request write settings and call setRingtoneWithPermission when permission is granted
                            requestWriteSettingsPermission(1, requestCode);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (!notificationAllowed) {
                    } else if (canWriteSettings()) {
                        setRingtoneWithPermission(2, requestCode);
                    } else {
                        requestWriteSettingsPermission(2, requestCode);
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (!alarmAllowed) {
                    } else if (canWriteSettings()) {
                        setRingtoneWithPermission(3, requestCode);
                    } else {
                        requestWriteSettingsPermission(3, requestCode);
                    }
                    break;
                case 4:
                    // Share
                    Intent sendIntent = null;
                    String shareText = "";
                    // Share text comes from buildNowPlayingText, or the app-name message when that
                    // is empty; a missing item or playlist shows a toast and starts nothing.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(requestCode);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                // Did we get a "Listening to (something)" message?
                                if (shareText.length() == 0) {
                                    // Fallback share text built from the app name when
                                    // no now-playing text was produced.
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                // Make the text available as an intent
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        // If we have a valid intent, start it
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        // Download and play: builds a play intent for AudioService carrying the
                        // row index, player type, playlist id, manager prefix, title and a
                        // PendingIntent that loads the saved playlist, wraps it in a PendingIntent
                        // and passes that as the autoplay intent of the download.
                        AudioItem selectedItem = playlist.getItem(requestCode);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next().
                            // PendingIntent.getService with flags 0 and the same request code and
                            // an equal intent would return the existing PendingIntent, whose
                            // extras (track index, title, load intent) would be reused.
                            int playRequestId = RequestCodes.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", requestCode);
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio238106_PlaylistManager.getPackagePrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio238106_PlaylistManager.createLoadIntent(this,
                                    "Radio238106_playlist.json");
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With a bound cache service the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true
                                // and the PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio238106");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Download only: like case 11 without the play intent; the intent path sends
                // AUTOPLAY false.
                case 12:
                    // Download
                    if ((playlist != null)) {
                        AudioItem selectedItem = playlist.getItem(requestCode);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service.
                case 13:
                    // Cancel download
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem selectedItem = playlist.getItem(requestCode);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    // Play
                    playTrack(requestCode);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238106");
                    break;
                // Pause and stop act only when the service holds our playlist and the row is its
                // current track, so the entry on any other row does nothing.
                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Issue PAUSE command
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Issue STOP command
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Reset progress: for the current track of our list in the service, playback stops
                // and the stored progress is set to 0; for any other row only the stored progress
                // is cleared, which needs the cache service. The list is redrawn only when
                // something was reset.
                case 18:
                    // Reset progress
                    if ((audioService != null) && (playlist != null)) {
                        boolean reloadNeeded = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(requestCode), 0);
                            }
                            reloadNeeded = true;
                        } else if (audioCacheService != null) {
                            // Just clear the cache progress
                            audioCacheService.setProgress2(playlist.getUri(requestCode), 0);
                            reloadNeeded = true;
                        }
                        // Reload
                        if (reloadNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    // Delete
                    if ((playlist != null)) {
                        AudioItem selectedItem = playlist.getItem(requestCode);
                        if ((selectedItem != null)) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, list and restored state, then obtains the playlist: if the manager
        // is idle it either loads the saved copy (expandable playlists) or builds one
        // synchronously from resource arrays; if the manager is busy the result arrives through
        // PlaylistManagerReceiver. Services and receivers are attached later, in onStart.
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio238106_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated before the button lookups below, which need its views; if
        // inflation yields nothing the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsGroup = controlsStub.inflate();
            if (controlsGroup == null) controlsStub.setVisibility(View.GONE);
        }

        // Listen for button clicks
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Listen for and handle list selections
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The LinearLayoutManager is kept in a field for saving and restoring the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // If no app name was picked yet, pick the default one
        if (appNameResId == -1) appNameResId = AppUtils.getDefaultIndex(this);

        boolean updating = false;

        // Do we have a savedInstanceState?
        if (savedInstanceState != null) {
            // Yes: Were we showing track info?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restore the last bad Shoutcast 7.html
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // Restore the AudioItem currently being requested (if any)
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch was in progress at recreation; together with showingTrackInfo
            // this makes the cache load below pass 0 instead of DAY_IN_MILLIS.
            updating |= pendingAudioItem != null;

            // Restore track info fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Do we have a saved track title?
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Starting from an intent?
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Launch extras: AutoPlayTrack selects a row to play, and fromNotification suppresses
            // default auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreated instances and launches from a notification do not auto-play.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Is the playlist manager loading or expanding the playlist?
        if (!Radio238106_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when no load or expansion is in progress, so a recreated activity does not
            // start a second one.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238106_track_types,
                    R.array.Radio238106_track_files);
            if (playlistExpandable) {
                // Only expandable playlists get the refresh item. DateUtils.DAY_IN_MILLIS is
                // 86,400,000 ms, so a normal start reuses a saved copy at most one day old.
                needRefreshAction = true;
                // Load the saved playlist; accept any age while restoring track info
                loadPlaylistFromCache(!showingTrackInfo && !updating ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlists need no manager: the builder adds tracks straight from the four
                // resource arrays and the list is shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio238106/radio_playlist_813003_740234_238106";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio238106_track_files,
                        R.array.Radio238106_track_titles,
                        R.array.Radio238106_track_descriptions,
                        R.array.Radio238106_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolvePlaylistMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            // Are we freshly-instantiated?
            if (savedInstanceState == null) {
                // Determine whether the playlist is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio238106_track_types,
                        R.array.Radio238106_track_files);
            }
            // Is the service expanding?
            if (Radio238106_PlaylistManager.isExpanding(this)) {
                // Yes: Make sure the progress indicator is showing
                showRefreshAction();
            }
        }

        // Allow control of media output stream volume via the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the current display rotation.
            rotation = display.getRotation();
        }

        // Set toolbar theme attributes
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater trackInfoFactory = LayoutInflater.from(this);
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked Done
                                Radio238106.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User hit Back or clicked outside dialog
                                Radio238106.this.showingTrackInfo = false;
                            }
                        });
                result = dialogBuilder.create();
                break;
            case 3:
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and drops it
                        // together with the item; removeDialog makes the next showDialog(3) build
                        // this dialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // Inflates the radio options menu, then removes or pins the share item and removes or
        // keeps the refresh item. The kept refresh item is stored so showRefreshAction can attach
        // the spinner, and a request made before the menu existed is replayed here. The superclass
        // overload receives the inflater, the menu and true.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Should we show the share menu?
        if (shareMenuShown) {
            // Get reference to the menu item
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share menu
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Should we show a progress indicator?
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task, if any
        if (trackInfoTask != null) {
            // Cancels any running track info fetch; the service reference is dropped before the
            // superclass finishes.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Release the track info
        pendingAudioItem = null;
        // Release references
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items handled here return true; the shuffle items, the repeat items without a playlist
        // and unknown ids leave handled false, so the superclass result decides the return value.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position and state first so the rebuilt list can scroll back to
                // it.
                savePlaybackState();
                expandPlaylist();
                handled = true;

                // Track Refresh event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238106");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                // Start out with no share text
                String shareText = "";
                // Is there a track playing or selected for play in the service?
                if ((audioService != null) && audioService.isActive()) {
                    // Share text prefers the service's now-playing text, unless it is "No track",
                    // plus the current track's shareable uri; without an active service it uses
                    // the local current item when there is a current index; when both give nothing
                    // it falls back to the app name.
                    String sourceTitle = audioService.getNowPlayingText();
                    if ((sourceTitle != null) && (sourceTitle.length() > 0)
                            && !sourceTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, sourceTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.hasShareableUri()) {
                        // Append the track URL
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // We have a list but audioService is not playing: Use the current item
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Did we get any share text?
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                // Make the text available as an intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track:
                // No current track: Show a Toast
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Set the mode in audioService and playlist, and the cached preference
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Set the mode in audioService and playlist, and the cached preference
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Set the mode in audioService and playlist, and the cached preference
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Set the mode in audioService and playlist, and the cached preference
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Set the mode in audioService and playlist, and the cached preference
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            // Call the parent implementation
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position every time the screen leaves the foreground.
        super.onPause();
        // Save track position
        savePlaybackState();
        // Reset the instance state flag
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each trackInfo field goes into its row, and heading, divider and text are
        // hidden for empty fields. For dialog 3 the fetch starts for pendingAudioItem: live
        // streams query stream metadata unless their uri equals lastBad7Html, asset items read
        // tags from the asset file, and other items use RemoteTrackInfoTask; every result reaches
        // showTrackInfo. If the progress dialog is shown again after recreation, the restored item
        // lets this start the fetch again.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                // Hide the Artist field if it is empty
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                // Hide the Album field if it is empty
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                // Hide the Year field if it is empty
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                // Hide the Shoutcast field if it is empty
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                // Hide the Description field if it is empty
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the dialog is showing
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio238106.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Do we have an AudioItem for which we are waiting to display info?
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // Is it a live stream?
                if (item.type.isLiveStream()) {
                    // Is this stream's 7.html not known to be bad?
                    if (isNewBad7Html(item.uri)) {
                        pendingAudioItem = item;
                        // The listener records the uri when the stream returns the empty metadata
                        // object, so the next request for that stream skips the network.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                if (metadata == TrackMetadata.empty()) {
                                    lastBad7Html = item.uri;
                                }
                                // Update the dialog with information from the stream
                                showTrackInfo(item, metadata, null);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // The last 7.html was bad: Show what we have
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                    // Live streams end here; the tag readers below are for files.
                    return;
                }

                pendingAudioItem = item;
                // Tag readers report through onTrackInfo; files have no stream statistics, so
                // metadata is TrackMetadata.empty().
                final MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Update the dialog with the track information
                        showTrackInfo(item, TrackMetadata.empty(), trackInfo);
                    }

                };

                // Are we reading an AudioItem from assets?
                if (item.isAsset()) {
                    // Yes: Create an AssetInfoTask to get track info
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset path: folder + "/" + uri when the playlist has a folder, so folder
                        // "f" and uri "a.mp3" give "f/a.mp3"; otherwise the uri alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // If the asset cannot be opened the task is dropped and the dialog shows
                        // the item's own data; the call is posted so it runs after the current
                        // prepare call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, TrackMetadata.empty(), null);
                            }
                        });
                    }
                    return;
                }
                // No: Create a RemoteTrackInfoTask to get track info
                RemoteTrackInfoTask urlInfoTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(item.uri);
                return;
            }
            // With no item to fetch for, the progress dialog is removed on the next handler turn
            // and an analytics error is logged.
            if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
            // Log the missing AudioItem
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm for the saved row position. Empty grant arrays mean the request
        // was interrupted. The pending fields are cleared afterwards in every case, including
        // codes passed to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear saved state
        pendingRequestCode = -1;
        pendingRequestTarget = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists AdManager.refresh runs and the manager's last status decides
        // the next step: after EXPANDED the playlist is expanded again, after SAVED the saved copy
        // is reloaded if under a day old; any other status leaves the current playlist in place.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check what the playlist manager last did with the playlist
            PlaylistStatus playlistStatus = Radio238106_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist if it's less than a day old
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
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

    // onRetainCustomNonConfigurationInstance will be called immediately before onDestroy
    // if the activity is being recreated because of a configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save state needed to recover contents and state of UI across recreation
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Let AndromoActivity save its version of state
        super.onSaveInstanceState(outState);

        // Save the AudioItem currently being requested
        if (pendingAudioItem != null) {
            // The item being fetched survives recreation so onPrepareDialog can restart the
            // request.
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Save the last bad Shoutcast 7.html
        outState.putString("LastBad7Html", lastBad7Html);

        // Save Track Info dialog state and contents
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is showing; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save Track Info dialog scroll position
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save refresh flags
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save title text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Reads the player type, binds to AudioService unless a bind is already active or
        // requested, binds AudioCacheService, registers any receiver whose field is null and
        // finally refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if it has not been bound
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The START action and PLAYER_TYPE 3 travel with the bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a flag check; onStop unbinds it without one as well, so the
        // two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register receivers
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update title, progress display, and playback icon on (Re)start
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding it, stops the blink
        // and the cache sync task, unbinds both services, unregisters the receivers and removes
        // the progress updater. The title and seek bar references are dropped so later updates
        // look them up again, and the refresh spinner request is cleared.
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it
        if (playlistExpandable && !Radio238106_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop blinking the elapsed time
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        // Stop update tasks, if any
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from service if it is bound
        if (serviceBound || serviceStartRequested) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // Unregister any receivers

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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Release references
        trackTitleView = null;
        seekBar = null;

        // Update UI
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 means none; any other value becomes the background of the music
     * controls. The controls are then tinted from defaultPrimary through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int curTranslucentColor,
                                        int defaultPrimary) {
        // Do we have a swatch color?
        if (curTranslucentColor != -1) {
            // Update our cached value
            toolbarColor = curTranslucentColor;
            // Update the control group's background color
            LinearLayout controlGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlGroup != null) controlGroup.setBackgroundColor(toolbarColor);
        }
        // Apply the toolbar colors to the controls
        applyToolbarColors(defaultPrimary);
    }

    /**
     * The empty body replaces the inherited hook and does not call super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout supplies every view looked up in onCreate, including the recycler, the
     * music_controls stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
