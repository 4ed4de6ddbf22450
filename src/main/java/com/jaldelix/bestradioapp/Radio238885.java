/*
 * Runs a screen that lists the tracks of one playlist, drives playback through a bound
 * AudioService and keeps each track's cache record in step with a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by the playlist
 * manager service, whose broadcasts replace the playlist field and hand it on to the audio
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes each of these and saves the playlist, so code that calls a service checks audioService or
 * cacheService for null first. Track clicks, control buttons and context menu items become intents
 * started on the services, and the audio service's state broadcasts in turn update the title,
 * elapsed time, seek bar, play/pause buttons and the blinking paused indicator. A track info
 * dialog fetches stream or tag metadata in a background task, and its texts survive recreation
 * through the saved instance state.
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
 * An activity that shows the radio playlist and controls playback through the AudioService.
 * This activity also implements the required onClickListener interface to allow us to deal with each view click
 * event.
 */
public class Radio238885 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids given to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on these
     * two values to build and fill the info dialog or the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission prompt. They double as the action stored in
     * pendingRequestCode, and onRequestPermissionsResult and setRingtoneWithPermission map each
     * one to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFY = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Request code of the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it to retry the waiting ringtone action.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id, so every entry added for a row carries that row's position as its
     * id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY = 11;
    private static final int GROUP_SEND_TO_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_RESUME_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    private static boolean enabled = true;

    /**
     * One instance shared by every activity of this class; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Last swatch color other than -1 received in onToolbarSwatchReady, painted as the background
     * of the music controls.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText so onCreate can restore the
     * title, and the Stopped handling compares it with the no_track string before clearing the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
     * point in between, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, which keeps each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache service connection until its disconnect callback or onStop.
     */
    private boolean cacheBound;
    /**
     * Bound in onStart. The sync task and the cache menu actions call it directly when present;
     * the menu actions otherwise start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only hear broadcasts
     * sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache sync task.
     */
    private CacheSyncTask cacheTask;

    /**
     * The view of the track info dialog.
     */
    private View trackInfoView;

    /**
     * Scroll position of the track info dialog's ScrollView.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. setTrackInfo or the tag callback fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so an open dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; saved as GettingTrackInfo
     * and cleared once a result arrives or the fetch is canceled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so that canceling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back as TrackMetadata.empty(); a later
     * request for that URI shows empty metadata without a fetch. Being volatile, a write made on
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist can be saved and loaded.
     */
    private boolean playlistExpandable;

    /**
     * Whether to start playing on connection to the AudioService. This is set to true for the first activity instance.
     */
    private boolean autoPlayPending;

    /**
     * Whether or not the activity is retaining an instance.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate from the layout; several callbacks use it without a null check, so the
     * layout must provide the recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshItem;

    /**
     * Whether to show the progress indicator on the refresh item when the options menu is created.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set together with playlistExpandable and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be open; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. The manager receiver replaces it when a loaded or expanded list
     * arrives, and the play paths hand it to the audio service.
     */
    private Playlist playlist;
    private AsyncInfoTask cacheSweepTask;

    /**
     * These views are looked up lazily with findViewById when the field is null; onStop nulls
     * seekBar and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate asks AppUtils for a default index; share messages use it to name the app
     * when no track text exists.
     */
    int appNameResId = -1;

    /**
     * The permission request code and the track index to use once the permission is granted.
     */
    private int pendingRequestCode = -1;
    /**
     * Both values are -1 when no ringtone action is waiting; every path that ends the wait,
     * granted or refused, resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused, so each message is set on the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady
     * calls with the swatch text color.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds if either is true, so the
     * audio connection is bound at most once at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * matching actions in onContextItemSelected; they start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true the options menu pins the share item to the action bar; when false the item is
     * removed.
     */
    private boolean shareVisible = false;
    /**
     * Flipped by each blink tick so the time view alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity, the UI thread, and used to post dialog
     * changes there from task callbacks and error paths.
     */
    private final Handler handler = new Handler();

    /**
     * Stores the rotation of the window.
     */
    private int displayRotation = -1;

    /**
     * Track to autoplay upon connecting to the AudioService. This is needed by widgets and notifications.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName svcClass, IBinder binder) {
            // The binder must be a ServiceBinder. The service is read through
            // serviceRef.get() and can be null, so every step below checks audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound before refreshing the UI; onStop unbinds whenever this or
            // serviceBinding is set.
            serviceBound = true;
            refreshPlaybackUi();
            // A paused session of this same playlist restarts the blinking time, so the paused
            // look returns after the activity is recreated or restarted.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Only when the service holds a non-empty list: it is adopted if it is the same list
            // as ours and the adapter is pointed at it, while a different list is left playing and
            // ours is not handed over. A missing or empty service list is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        // Use the playlist from AudioService, because it has the state (e.g., the current
                        // position), but we must still update the UI.
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the launching intent takes priority over first-launch
                // auto play; it plays unconditionally here, and both pending values are cleared so
                // it plays once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // First launch only: start at track 0 when the service is stopped, or paused on a
                // different list. Example: the service is paused on this same list, so nothing
                // starts and the paused position is kept; either way the flag is consumed.
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName svcClass, IBinder binder) {
            // The service is used right away on the next lines, so the binder's serviceRef must
            // yield a live service here.
            Radio238885.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio238885.this.cacheBound = true;
            // Both files are set on the service before the sync task starts, so the task reads
            // cache records from this state.
            Radio238885.this.cacheService.switchFile("audio_cache.dat");
            Radio238885.this.cacheService.loadFile("Radio238885_cache.dat");
            // A new sync task starts on every connection; onStop cancels it.
            Radio238885.this.cacheTask = new CacheSyncTask();
            Radio238885.this.cacheTask.activity = Radio238885.this;
            Radio238885.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only flags are cleared; cacheService keeps its last reference.
            Radio238885.this.cacheBound = false;
            Radio238885.this.cacheSweepTask = null;
        }
    };

    /**
     * Blinks the elapsed time display, indicating paused playback.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; stopBlinking later forces the view back to visible so it
            // never stays hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service the chain simply ends; refreshPlaybackUi starts it again later.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position. The bar is given -1, which SeekBar clamps
                // to its minimum, and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself one second later only while the service plays, so pausing or
                // stopping ends the loop without a removeCallbacks call.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
                return;
            }

            // Without a seek bar only the time text is updated; setCurrentTime has already looked
            // up currentTimeView, which the re-post below uses.
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds share text for one item: the title followed by artist, album and year joined by ", "
     * in parentheses, then the URI when the item has a shareable one; with no title, the URI
     * alone. Example: title "Song", artist "A", no album, year "1999", not shareable gives "Song
     * (A, 1999)", wrapped in the listening_to string. Returns "" when nothing is known, and
     * callers then substitute the app name.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String mainText = item.title;
            if (mainText != null && mainText.length() > 0) {
                String subText = item.artist;
                String midText = item.album;
                String endText = item.year;
                boolean hasSub = subText != null && subText.length() > 0;
                boolean hasMid = midText != null && midText.length() > 0;
                boolean hasEnd = endText != null && endText.length() > 0;

                // The parentheses are added only when at least one of artist, album or year has
                // text, so a bare title stays bare.
                if (hasSub || hasMid || hasEnd) {
                    mainText += " (";
                    if (hasSub) {
                        mainText += subText;
                        if (hasMid)
                            mainText += ", " + midText;
                        if (hasEnd)
                            mainText += ", " + endText;
                    }
                    else if (hasMid) {
                        mainText += midText;
                        if (hasEnd)
                            mainText += ", " + endText;
                    }
                    else if (hasEnd) {
                        mainText += endText;
                    }
                    mainText += ")";
                }
                // mainText has text at this point, so a space always separates it from the URI.
                message = item.hasShareableUri()
                        ? (mainText.length() > 0 ? mainText + " " : mainText) + item.uri
                        : mainText;
            }
            else {
                // There is no track title. Use URI.
                String uri = item.uri;
                // A null or empty URI leaves message empty, and the method returns "".
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return message.length() > 0 ? this.getString(R.string.listening_to, message) : "";
    }

    /**
     * Applies a ringtone, notification or alarm sound once storage write permission is held.
     * Without it, the action and track are parked in the pending fields and either a rationale
     * dialog or the system prompt is shown, using the action as the request code so
     * onRequestPermissionsResult can finish the job. With the permission, the action runs now and
     * both pending fields are reset.
     */
    private void setRingtoneWithPermission(int action, int trackID) {
        this.pendingRequestCode = action;
        this.pendingTrackIndex = trackID;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only on OK; Cancel, any other
                // button and dismissing the dialog all drop the pending action.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio238885.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }

        // Each REQUEST_CODE_* action maps to one RingtoneManager type; any other value does
        // nothing but still clears the pending fields below.
        switch (action) {
            case REQUEST_CODE_RINGTONE:
                this.setRingtoneAction(trackID, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFY:
                this.setRingtoneAction(trackID, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                this.setRingtoneAction(trackID, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along; the outcome arrives on PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.LOAD", null,
                this, Radio238885_PlaylistManager.class);
        loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238885_playlist.json");
        loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Called with the result of a stream lookup. The task and pending item are cleared at once;
     * the posted runnable then closes the progress dialog, fills the fields, resets the scroll to
     * the top and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label records whether this URI differs from lastBadHtml when the
                    // runnable runs; the listener sets lastBadHtml before calling here, so a
                    // failed lookup logs the second label.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both our list and the service's list, since they may be separate
     * objects, then stores it under PLAYLIST_MODE, where getPlaylistMode and newly built playlists
     * read it. The toast appears only when a message is given; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read of the preferences.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode: the service, our list, then REPEAT_MODE in
     * the shared file that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the track info dialog fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity; it marks a failed lookup and takes the
        // plain branch, like null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, e.g. "Station",
            // eol, eol, "Now Song"; otherwise the item title stands alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + eol + eol + metadata.getSongTitle() : item.title;
            // Five lines: online or offline from status (non-zero counts as online), current and
            // unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream items carry no tag data, so artist, album and year are emptied and
        // onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so callers tell OK from Cancel by the which argument;
        // back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service's list is ours; in
     * every other case play is visible and pause gone. Buttons missing from onCreate are looked up
     * again here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean visible = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service maps the name to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null URI counts as not different, so a null-URI stream shows empty metadata without a
        // fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reached only when canWriteSettings is false, which happens from Android 6 on. It parks the
     * action, and OK opens the system write-settings screen; onActivityResult retries once the
     * right is granted.
     */
    private void requestWriteSettingsPermission(int action, int trackID) {
        this.pendingRequestCode = action;
        this.pendingTrackIndex = trackID;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                        Radio238885.this.startActivityForResult(intent, REQUEST_CODE_RINGTONE_PERMISSION);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track if it plays from the
     * same playlist.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Both callers assign playlist = list first, so this compares the service's list
                // with the new one. If they are equal only the playback state is copied; if they
                // are not equal and not even the same list, the method returns and the service
                // keeps its own list.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(list)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by URI; an index that stays -1 fails isValidIndex and the new list
                    // keeps its own position.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                list.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Show a Toast with the specified message.
     *
     * @param message  The message.
     */
    private void showToast(String message) {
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
     * Picks the tint for the controls: -1 means use the text color of the toolbar theme, and any
     * other value is used as given. If -1 comes in and no toolbar theme resolves, toolbarColor
     * keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }
        // The text color starts as the tint and becomes the theme's accent for it when the toolbar
        // theme resolves; the icons and texts below are all tinted with toolbarColor.
        this.toolbarTextColor = this.toolbarColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, theme), this.toolbarColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.toolbarColor);

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.toolbarColor);

        view = (ImageView) this.findViewById(R.id.stop);
        if (view != null) view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio. Each failure shows a long toast and stops;
     * success hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setRingtoneAction(int trackIndex, int type) {
        // The literal is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE is refused on a device without a phone radio;
                    // notification and alarm sounds still go ahead.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        // Lazy lookup; when the layout has no time view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts playing the track at the given index through the AudioService.
     *
     * @param index The track index in the playlist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is stored on our list first, so it is the current track when the list is
            // handed to the service below.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback is requested only when the adapter has an item at the index and a service is
        // connected; otherwise only the list's index moves.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The intent targets the class and play action of the connected service, with the
            // index as the first track.
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Specify the first track to play.
            svc.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
            this.startService(svc);

            // refreshPlaybackUi sets the title only while this field is null, so clearing it makes
            // the next refresh show the new now-playing text.
            trackTitleView = null;
            // With the connection not yet up, the same intent is used to bind; onServiceConnected
            // then refreshes the UI instead of the line below.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved with
        // the instance state.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Generate the string key that we use for our Analytics events.
     *
     * @return The string key.
     */
    private static String getAnalyticsEvent() {
        // Example: "Radio" lowercases to "radio" and gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist with
     * folder, stored modes and id but no tracks added is set as the manager's current playlist,
     * the intent names the four arrays and the file, and the manager is asked to save after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an expand error hides it.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio238885_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio238885/radio_playlist_813003_740234_238885";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate gives a list built from
        // resources.
        playlistExpander.id = this.getClass().getName();
        Radio238885_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238885_track_files);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238885_track_titles);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238885_track_descriptions);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238885_track_types);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238885_playlist.json");
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);

        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the current list, then scrolls
     * to the listIndex saved by savePlaybackState, 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio238885));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Handles pending auto play as onServiceConnected does, with one difference: an intent
        // track plays here only when the service is stopped, or paused on another list. Both
        // pending values are consumed after either branch.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsCurrent) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching autoPlayPending.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playlistIsCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsCurrent) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file that holds the shuffle and repeat modes. It is separate from the per-activity
     * getPreferences(MODE_PRIVATE) file used for list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored mode wins; with none stored, our list's mode is used, then the service's, then
        // SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
        // ShuffleMode constant.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode value = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (value == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            value = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return value;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when nothing is stored; the same valueOf rule applies to an unknown stored name.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void savePlaybackState() {
        // Save the current list position and playlist state.
        if (layoutManager != null) {
            // Runs only when the layout manager exists. The first fully visible row, the
            // playlist's state and its current index go into this activity's own preference file.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead so the
            // later scroll stays in range.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a connected service whose list is the same as ours; receivers and UI
        // refreshes use it to ignore other playlists.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The time view is forced visible because stopping the timer can leave it hidden
        // mid-cycle.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older versions writing settings is
        // granted at install, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the progress layout replaces it now; otherwise progressPending
     * asks onCreateOptionsMenu to start the spinner once the item exists. The flag is saved as
     * StartProgressWhenActionReady.
     */
    private void showRefreshSpinner() {
        boolean ready;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            ready = false;
        } else {
            ready = true;
        }
        this.progressPending = ready;
    }

    /**
     * Zeroes the bar and the time, looking up the bar first if it was never found or was cleared
     * by onStop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshSpinner() {
        // Clearing progressPending also keeps a later menu creation from restarting the spinner.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Syncs title, time, the progress loop and the buttons with the service, but only while the
     * service plays our list. For an inactive service the time reads 0:00 and only the buttons are
     * updated.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any pending copy before re-posting keeps a single one-second chain
                    // running however often this is called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            this.updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to persistent storage using the default file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.SAVE", null,
                this, Radio238885_PlaylistManager.class);
        saveIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238885_playlist.json");
        // The manager saves whatever list is set here, so it must be set before the service is
        // started.
        Radio238885_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * A track in the list was clicked.
     *
     * @param position  The position in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; playTrackAt checks larger ones through the adapter.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238885");
    }

    /**
     * Builds the context menu for a track of the playlist.
     *
     * @param menu      The context menu.
     * @param position  The list index of the item that the user long-clicked.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id is the row position, which onContextItemSelected reads back as the
                // track index.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; the other entries depend only on their
            // flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Get the string that identifies this activity for Analytics.
     *
     * @return The analytics screen name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio238885_activity_title);
    }

    /**
     * Get the string that identifies the type of activity for Analytics.
     *
     * @return The activity type.
     */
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen: the waiting action is retried if the right is
        // now granted, otherwise dropped. The retry goes through setRingtoneWithPermission, so the
        // storage permission is still checked.
        if (requestCode == REQUEST_CODE_RINGTONE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }

        int id = button.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Our list is handed over first, so Play always switches the service to this
                // screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The start index is our list's current index, 0 without a list, so Play starts at
                // the track last chosen by prev/next while nothing of ours was playing.
                svc.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                this.startService(svc);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238885");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent to the service whichever list it is playing.
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays our list it moves to and plays the previous track; otherwise
            // only our list's index moves.
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Not playing this playlist. Move the track index, but do not play it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Not playing this playlist. Move the track index, but do not play it.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
            // with its own toast.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                        this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handle context menu item selections.
     *
     * @param item The MenuItem that was selected.
     * @return Whether or not the event should be consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id carries the list position; -1 means no track, so the base class handles the
        // item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        info.type.isLiveStream();
                        // onPrepareDialog reads pendingItem and starts the metadata fetch when the
                        // progress dialog is shown.
                        pendingItem = info;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            case GROUP_RINGTONE:
                // Each sound entry checks its flag, then goes either straight to the storage
                // permission step or first to the system write-settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        // Open the settings.
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                    }
                }
                return true;

            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFY, index);
                    } else {
                        // Open the settings.
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFY, index);
                    }
                }
                return true;

            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, index);
                    } else {
                        // Open the settings.
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                    }
                }
                return true;

            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem share = playlist.getItem(index);
                        if (share != null) {
                            String message = this.describeItem(share);
                            // An empty description falls back to the listening_to string with the
                            // app name.
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Downloads a non-stream track and hands the cache service a PendingIntent that starts
            // AudioService playback of this index; it carries the playlist id, manager prefix,
            // title and a PendingIntent that loads the playlist file.
            case GROUP_PLAY:
                if (playlist != null) {
                    AudioItem play = playlist.getItem(index);
                    if (play != null && play.isDownloadable() && !play.type.isLiveStream()) {
                        // Fresh request codes keep PendingIntent.getService, called with flags 0,
                        // from returning an existing PendingIntent that holds older extras; the
                        // load PendingIntent gets its own code too.
                        int requestCode = RequestCodes.next();
                        String autoTitle = play.title;

                        Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio238885_PlaylistManager.getPrefix());
                        if (autoTitle != null && !autoTitle.isEmpty()) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", autoTitle);
                        }

                        Intent loadIntent = Radio238885_PlaylistManager.createLoadIntent(this, "Radio238885_playlist.json");
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(play.uri, false, true, pIntent);
                                // break rather than return, so the play event at the end of the
                                // method is logged; the intent path below does the same.
                                break;
                            }
                            Intent svc = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", play.uri);
                            svc.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                            svc.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pIntent);
                            startService(svc);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case GROUP_SEND_TO_CACHE:
                if (playlist != null) {
                    AudioItem download = playlist.getItem(index);
                    if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                        // A bound service downloads directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent and AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(download.uri);
                            return true;
                        }
                        Intent svc = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", download.uri);
                        svc.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                        startService(svc);
                        return true;
                    }
                }
                return true;

            case GROUP_CANCEL_DOWNLOAD:
                // Needs the bound cache service; without it nothing is canceled.
                if (playlist != null && cacheService != null) {
                    AudioItem cached = playlist.getItem(index);
                    if (cached != null) {
                        cacheService.cancelDownload(cached.uri);
                        return true;
                    }
                }
                return true;

            case GROUP_PLAY_TRACK:
            case GROUP_RESUME_TRACK:
                // Play and resume both start the track and break so the play event is logged.
                playTrackAt(index);
                break;

            case GROUP_PAUSE_TRACK:
                // Pause and stop act only when the service plays our list and this row is its
                // current track; otherwise the item is consumed with no effect.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case GROUP_RESET_POSITION:
                // Sets the stored position of the track's URI back to 0; if the row is the current
                // track of our playing list, playback is stopped first. Rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem remove = playlist.getItem(index);
                    if (remove != null) {
                        // A bound service deletes the cached file directly; otherwise
                        // AudioCacheService is started with a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(remove.uri);
                            return true;
                        }
                        Intent svc = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", remove.uri);
                        startService(svc);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Log an event for when a track is played.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238885");
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238885_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // The layout must provide the recycler view, since later code uses it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // Restores the dialog texts, the title and the menu flags. A saved pendingItem means a
        // fetch was interrupted, which counts as track info pending for the playlist load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // True only for a fresh start not opened from a notification, so recreation never restarts
        // playback by itself.
        autoPlayPending = bundle == null && !fromNotification;

        // With the manager idle, an expandable playlist is loaded from its file and the refresh
        // item is enabled, while a fixed one is built here from the resource arrays and shown.
        // With the manager busy, its broadcast will deliver the list: a fresh start only
        // recomputes the flags, and a running expansion shows the spinner.
        if (!Radio238885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238885_track_types,
                    R.array.Radio238885_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DAY_IN_MILLIS; recreation with the info dialog
                // open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio238885/radio_playlist_813003_740234_238885";
                Playlist.PlaylistExpander tracks = playlistExpander.addTracks(this, R.array.Radio238885_track_files,
                        R.array.Radio238885_track_titles,
                        R.array.Radio238885_track_descriptions,
                        R.array.Radio238885_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio238885_track_types, R.array.Radio238885_track_files);
            }
            if (Radio238885_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed-dialog API calls this once per id until removeDialog; onPrepareDialog fills
        // the dialog each time showDialog is called.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its texts and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Canceling cancels the fetch and removes the dialog, so the next showDialog
                // builds a fresh one; with no task running, canceling leaves the fields as they
                // are.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar only when shareVisible; otherwise it is removed from
        // the menu.
        if (shareVisible) {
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
        // The refresh item is kept only with needRefreshAction, and a spinner requested before the
        // menu existed starts now that the item does.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout once the base class reports a
        // delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is re-expanded from the resource
                // arrays.
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238885");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only with a playlist; without one they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text: with an active service, listening_to with its now-playing text
                // (skipped when it reads no_track), plus the URI of its current item when
                // shareable; otherwise our current item's description; finally the app name.
                // Example: now playing "X" with shareable URI "u" gives listening_to("X") + " u".
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle mode is applied, and the item is then still passed to the base
                // class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause; retainingInstance, set by
        // onRetainCustomNonConfigurationInstance, is reset here.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean ok;
        // Track info: each optional section (artist, album, year, stream, description) shows its
        // heading, divider and text only when its text is non-empty; otherwise all three are gone.
        if (id == DIALOG_TRACK_INFO) {
            final View trackInfo = this.trackInfoView;
            // Nothing is filled once the dialog has been closed or before its view is inflated.
            if (!this.showingTrackInfo || trackInfo == null) {
                return;
            }

            {
                TextView title = (TextView) trackInfo.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            this.getString(R.string.track_has_no_title));
                }
            }

            {
                ok = trackInfoArtist != null && trackInfoArtist.length() > 0;
                View artistHeading = trackInfo.findViewById(R.id.artist_heading);
                View artistLine = trackInfo.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfo.findViewById(R.id.artist_text);
                if (ok) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
            }

            {
                ok = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                View albumHeading = trackInfo.findViewById(R.id.album_heading);
                View albumLine = trackInfo.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfo.findViewById(R.id.album_text);
                if (ok) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
            }

            {
                ok = trackInfoYear != null && trackInfoYear.length() > 0;
                View yearHeading = trackInfo.findViewById(R.id.year_heading);
                View yearLine = trackInfo.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfo.findViewById(R.id.year_text);
                if (ok) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
            }

            {
                ok = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                View shoutcastHeading = trackInfo.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfo.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfo.findViewById(R.id.shoutcast_text);
                if (ok) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
            }

            {
                ok = trackInfoDescription != null && trackInfoDescription.length() > 0;
                View descriptionHeading = trackInfo.findViewById(R.id.description_heading);
                View descriptionLine = trackInfo.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfo.findViewById(R.id.description_text);
                if (ok) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out; the scroll is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfo.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Progress dialog: starts the fetch that fits pendingItem. Live streams query stream
            // info unless this URI failed before; assets read tags from the packaged file; other
            // items read them remotely. Each path ends by removing the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // An empty result marks a failed lookup; the URI is remembered so
                                // the next request for it skips the fetch.
                                if (metadata == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                // Non-stream tracks use tag data under the item title, and the stream section is
                // cleared. A file that could not be read shows no tags.
                MetadataCallback receiver = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                        trackInfoYear = trackInfo != null ? trackInfo.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(receiver);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder plus the URI when a folder is set,
                        // e.g. folder "F" and uri "a.mp3" give "F/a.mp3"; otherwise the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Removal is posted, so it runs after the current prepare call has
                            // returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // Without an item there is nothing to fetch; the progress dialog is closed and an
            // error event is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackIndex holds the track index saved before the prompt. A denied or empty result
        // does nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAction(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAction(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAction(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are cleared for every request code, granted or not.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped with an expandable playlist: the ad refreshes, then an EXPANDED
        // status re-expands the playlist and a SAVED status reloads the file; other statuses do
        // nothing more.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio238885_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Flags a configuration-change retain; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves everything onCreate reads back: the pending fetch item, the last failed stream
        // URI, the dialog texts and scroll offset, the spinner and refresh flags, and the title
        // text.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise none is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the audio service with a START intent unless it is already bound or binding, binds
        // the cache service, and registers each receiver not yet registered; onStop reverses every
        // step. The final refresh covers a service connection that is already up.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made on every start and undone in every onStop; each new connection
        // starts a new sync task.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio238885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even while only binding, because bindService has already registered
        // the connection.
        if (serviceBound || serviceBinding) {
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
        // Stops the time-view updater chain while the screen is not visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        // Hiding also clears progressPending, so a restarted menu shows no spinner unless one is
        // requested again.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls background is left alone, but the text color is still
        // applied, where -1 again means the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The ids looked up in onCreate come from this layout or from the controls inflated into
        // its stub.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the broadcast events from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the broadcast events from {@code Radio238885_PlaylistManager} playlist save/load manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is decided before the playlist field changes: the service has no list,
                // or holds one that is the same as the old list.
                boolean isCurrent = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrent = true;
                }
                // The stored repeat and shuffle modes are applied to the new list.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist playlistLoaded = Radio238885_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // The service keeps its track through syncServicePlaylist, the view gets the
                    // new list, and the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was following this screen, it is handed the new list as
                    // well.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused session of this list restarts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // This does the same thing as when we click the refresh button.
                startPlaylistExpand();
                return;
            }
            if ("com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without saving, UI refresh or blinking; the
                // spinner started by startPlaylistExpand is hidden even when no list arrived.
                boolean isCurrent = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrent = true;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist playlistExpanded = Radio238885_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. On ERROR only ERROR_EXPANDING has an effect, hiding
            // the spinner; valueOf throws IllegalArgumentException for an unknown status name.
            if (!"com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcast events from the AudioCacheService; nothing needs updating here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the broadcast events from the AudioService and updates the playback controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore updates for playlists that are not ours.
                return;
            }

            // Preparing shows the new title, the pause button and zero time; Stopped clears
            // progress and title; Playing runs the UI refresh; Paused shows play and blinks the
            // time. The rows are redrawn after each state change.
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and the time to the position the service sent, 0 when the extra is
            // missing.
            if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                    return;
                }
                int currentPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(currentPosition));
                return;
            }
            if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; non-empty text is blanked while the
                // service is stopped, unless the title already reads no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows the service's message in the title
            // area when one is given.
            if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and, with a
     * connected service, with what it is playing; onPostExecute redraws the rows when any record
     * changed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; the pass reaches the playlist, both services
         * and cachedFileExists through it.
         */
        Radio238885 activity;

        /**
         * Updates the cache status for the tracks of the playlist.
         *
         * @return Whether or not the cache was updated.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean wasCacheUpdated = false;
            // The playlist and the audio service are read once at the start of the pass.
            final Playlist list = activity.playlist;
            final AudioService audioService = activity.audioService;

            if (list != null && activity.cacheService != null) {
                // Decides whether queued downloads are restarted during this pass.
                boolean online = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // There is a Playlist and AudioService.
                    boolean currentPlaylist = list.isSameAs(audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and
                    // currentTrack is only used together with currentPlaylist.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = list.size();

                    // The loop checks isCancelled on each track, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // A saved record stays saved only with its file present.
                                // Otherwise the saved flag is dropped.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(key, false);
                                        wasCacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    wasCacheUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Restart the download now that there is a connection.
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !currentTrack)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    wasCacheUpdated = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; when the service is neither playing nor paused,
                            // the record is left unchanged.
                            if (currentPlaylist && currentTrack) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(key, state);
                                wasCacheUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // There is a Playlist, but no AudioService.
                    int numTracks = list.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Without a service only the file checks run: a saved record whose
                                // file is gone loses the flag, and an unsaved DOWNLOADED one gains
                                // it or is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every tracked record that reaches this line counts as updated.
                                wasCacheUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return wasCacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean wasCacheUpdated) {
            // Rows are redrawn only for a finished, uncanceled pass that changed something.
            if (!isCancelled() && wasCacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
