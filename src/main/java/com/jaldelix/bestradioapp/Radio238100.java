/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps track of downloads and cached files. The playlist is either built
 * on the spot from track resources or, when it has expandable entries, loaded, expanded and saved
 * by Radio238100_PlaylistManager, which replies through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns player broadcasts into title, time
 * and button updates, but only while the service is playing this activity's playlist. Context-menu
 * and options-menu actions start playback, downloads, sharing, track-info dialogs, and setting a
 * track as ringtone, notification or alarm sound once the settings and storage permissions are
 * granted. The services are bound and the receivers registered in onStart, and all of them are
 * released again in onStop.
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

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class Radio238100 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // One instance shared by every instance of this activity; isParentReachable asks it, with the
    // "material" key, whether the parent activity can be reached.
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // Stays -1 until onCreate fills it from AppUtils.getDefaultIndex; it is then passed to
    // AppUtils.getAppName for the fallback share text.
    int appNameResId = -1;

    /**
     * The background color of the player controls
     */
    private int toolbarColor;

    // Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
    // StatusText, and compared with the no_track string to decide whether a stop or a text change
    // blanks the title.
    private String echos;

    // Obtained in onCreate before onStart uses it, since all three receivers are registered and
    // unregistered through it.
    private LocalBroadcastManager broadcastManager;

    // Cached title view. playTrack and onStop set it back to null, which makes updatePlayerViews
    // fetch the now-playing text from the service again.
    private TextView trackTitleView;
    // Looked up lazily by setTimeText. The progress updater and blinker both use it, and onStop
    // removes pending updater callbacks from it.
    private TextView timeCurrentView;

    /**
     * Receivers for broadcasts sent by the services
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Registered in onStart and unregistered and set to null in onStop, so a null value means not
    // registered.
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // A new task is created each time the cache service connects, and onStop cancels it.
    private PlaylistCacheTask preparingTask;

    /**
     * Views and info for the "track info" dialog
     */
    private View trackInfoView;
    // Scroll offset of the track info text, read from the scroll view in onSaveInstanceState and
    // applied again in onPrepareDialog.
    int trackInfoScrollY;
    // The trackInfo strings hold the content of dialog 2, so onPrepareDialog can redraw it and
    // onSaveInstanceState can carry it over a recreation; an empty or null string hides that
    // section.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item whose info is being fetched while progress dialog 3 is up. It is saved as
    // GettingTrackInfo, and onCreate counts a restored item as showing track info.
    AudioItem pendingTrackItem;
    // The fetch that is running, if any. Cancelling progress dialog 3 or destroying the activity
    // cancels it, and each callback sets it back to null.
    TrackInfoTask trackInfoTask;
    // URI of the last live stream whose metadata came back as TrackMetadata.empty();
    // isNewTrackInfo returns false for it, so the stream is not fetched again. Being volatile, a
    // write on one thread is seen on any other.
    volatile String lastBadHtml;

    /**
     * Flags used for saving state and for callbacks
     */
    private boolean playlistExpandable;
    // True only on a fresh launch that did not come from a notification. Whichever of
    // onServiceConnected and updateTrackList first has both a playlist and a service uses it up.
    private boolean autoPlayPending;
    // Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
    private boolean retainingInstance;

    /**
     * The main playlist and the views needed for displaying it and playing its tracks
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Records a refresh animation that was asked for before the refresh menu item existed;
    // onCreateOptionsMenu starts it then.
    private boolean refreshAnimating;
    // Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
    // playlists and survives recreation as NeedRefreshAction.
    private boolean refreshNeeded;
    // True from showTrackInfo until dialog 2 is confirmed or cancelled; onPrepareDialog fills
    // dialog 2 only while this is set.
    boolean showingTrackInfo;
    private Playlist playlist;
    // Cleared when the cache service disconnects.
    private AsyncInfoTask cacheTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Pending permission request: the code (1 ringtone, 2 notification, 3 alarm) and the track
    // position, both -1 when nothing is pending. They carry the request across the confirm dialog,
    // the permission prompt and the settings screen.
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;

    // Read from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // One Toast is reused by showToast, so a new message replaces the one on screen instead of
    // queueing behind it.
    private Toast toast = null;

    /**
     * The toolbar foreground and accent colors
     */
    private int toolbarThemeColor = -536870913;
    // Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1 and
    // onToolbarSwatchReady calls with the swatch color.
    private int toolbarAccentColor = -536870913;

    /**
     * the audio and audio cache services to which we're connected
     */
    private AudioService audioService;
    // Cleared by nobody on disconnect; cachedFileExists and the context-menu actions fall back to
    // intents or do nothing while it is null.
    private AudioCacheService audioCacheService;

    // serviceBinding becomes true when bindService is called and stays true after the connection
    // completes, until onStop clears both flags after unbinding, so onStart does not bind twice.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Functionality availability flags
     */
    private boolean ringtoneAllowed = false;
    // These flags gate the matching entries in onCreateContextMenu and the actions in
    // onContextItemSelected; shareVisible decides whether the share options item is kept.
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    /**
     * For blinking the current time view
     */
    private boolean blinkState = false;
    // Each run of the runnable flips the time view between visible and invisible, so successive
    // runs make it blink. The Playing, Preparing and Stopped broadcasts stop the blinker and force
    // the view visible; Paused starts it.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Created on the thread that builds the activity, so posted runnables run on the UI thread
    // even when a metadata callback arrives on another one.
    private final Handler uiHandler = new Handler();

    // Rotation of the default display, taken once in onCreate.
    private int displayRotation = -1;

    // Track index from the AutoPlayTrack intent extra, -1 when none was given; set back to -1 once
    // it has been handled.
    private int autoPlayTrack = -1;

    /**
     * A runnable which gets called approximately once per sec to update the seekbar (if there is one)
     * and the currently playing time
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing happens before the service is bound, and the chain of updates ends there
            // too.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still given -1 but
                    // the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the loop by itself when playback pauses
                    // or stops; updatePlayerViews starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Connection to AudioService, bound from onStart and from playTrack. On connect it hands over
    // or adopts the playlist and runs any pending auto play.
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through its serviceRef holder, and the result may
            // be null, which the later steps check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerViews();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // Reconnecting while this playlist is paused restarts the blinking time view,
                    // as the Paused broadcast would.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // A service with no playlist or an empty one is given this activity's playlist. If it
            // already plays the same list, its instance is adopted so the current index and state
            // match what is playing.
            if (playlist != null && audioService != null) {
                Playlist s = audioService.getPlaylist();
                if (s == null || s.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(s)) {
                    playlist = s;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to the adopted instance so the list shows the
                    // service's current track.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(s);
                    }
                }

                // An explicit track from the launching intent is played straight away, whatever
                // the service is doing, and also uses up the general auto play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on another
                    // playlist, so a session that is playing or paused on this list is left alone.
                    // For example, a service paused on this same list keeps its place.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * A ServiceConnection implementation used to control the download and caching operations
     * of the download service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The cache file is switched and loaded before PlaylistCacheTask starts, since the
            // task reads entries through isTracked and getCacheItem.
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238100_cache.dat");
            preparingTask = new PlaylistCacheTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            preparingTask.owner = Radio238100.this;
            preparingTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing cacheTask here and cacheBound in onStop leaves audioCacheService itself
            // set.
            cacheTask = null;
        }
    };

    // The title is followed by the non-empty artist, album and year in brackets. For example,
    // title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)". If the item
    // shows its URL, the URL follows after a space. With no title the URL alone is used. The
    // result goes through the listening_to format, unless the text is empty.
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        // With only a year, title "Song" and year "1999" give "Song (1999)".
                        title += year;
                    }
                    title += ")";
                }

                final boolean showUrl = item.hasShareableUri();
                if (showUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;

            } else {
                // No title: the bare URI is used, and an item with neither title nor URI gives an
                // empty result, which callers replace with the app name.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Requests 1, 2 and 3 map to ringtone, notification and alarm sound. The code and position are
    // stored first so onRequestPermissionsResult, or this method again after the settings screen,
    // can finish the job once storage access is granted.
    private void saveAudioWithPermission(int requestCode, int which) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = which;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No write permissions, request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Make it clear why we want the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells OK from
                                // Cancel; any answer other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio238100.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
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
                // We need to ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted, set the sound now
            switch (requestCode) {
                case 1:
                    setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The job is done at once, so nothing is left pending.
            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved
        // copy is missing or older than maxAgeMilliseconds, which PlaylistManagerReceiver turns
        // into a refresh.
        Intent playlistIntent = new Intent("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.action.LOAD", null, this,
                Radio238100_PlaylistManager.class);
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238100_playlist.json");
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Shows the "track info" dialog for a given item, filled in from the item and the
     * stream metadata.
     *
     * @param item the item for which the info is shown
     * @param trackMetadata metadata about the track
     * @param trackInfo the file's tags, or null when there are none
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata,
                               final TrackInfo trackInfo) {
        // Clearing these before the post means onSaveInstanceState no longer saves a pending fetch
        // once the result is in.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog shown while the info is fetched.
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    // Identity check against the shared empty value: an empty result leaves the
                    // plain title and no stream section.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        String albumeAndStation =  trackMetadata.getSongTitle();
                        // A song title is placed after a blank line: item "Station" with song
                        // "Artist - Song" gives "Station", an empty line, then "Artist - Song".
                        if (albumeAndStation.length() > 0) {
                            title = item.title + newline +
                                    newline +
                                    albumeAndStation;
                        } else {
                            title = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are the file's tags. Without tags they are cleared so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, since onPrepareDialog fills dialog 2
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label depends on whether the URI was still worth fetching when the
                    // dialog opened.
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the audio playlist to the given ShuffleMode, saves the ShuffleMode to the
     * preferences and shows the given text as a toast. This is used when the user picks
     * an options-menu item or taps on the shuffle indicator.
     *
     * @param mode the new ShuffleMode to set
     * @param toastText the text to display after setting the mode, or null for no text
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // The local and the running playlist can be separate instances, so both get the mode.
            playlist.shuffleMode = mode;
        }
        Playlist runningPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (runningPlaylist != null) {
            runningPlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // This stored name wins in getShuffleMode over the playlist and service modes, so
                // it must be written for the change to survive a reload.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the audio repeat mode to the given RepeatMode, saves the RepeatMode to the
     * preferences and shows the given text as a toast. This is used when the user picks
     * an options-menu item or taps on the repeat indicator.
     *
     * @param mode the new RepeatMode to set
     * @param toastText the text to display after setting the mode, or null for no text
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service is told through setRepeatMode, while the local playlist only has its
            // field set.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // getRepeatMode reads this key and falls back to OFF, and its value must stay a
                // RepeatMode constant name for valueOf to accept it.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Displays a dialog that asks the user to allow or deny an action
     *
     * @param prompt the message to show
     * @param yesListener a click listener for the dialog's buttons
     * @param cancelListener a listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to yesListener, which checks which button was pressed; dismissing the
        // dialog any other way calls cancelListener.
        new AlertDialog.Builder(this).setMessage(prompt)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows the play or the pause button, depending on whether playing is true and this
     * playlist is the one being played, if the buttons are present
     *
     * @param playing whether the audio service is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service plays and the list it plays is this one; in
        // every other case play shows. For example, playing another playlist still shows play
        // here.
        final boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            // The buttons are looked up lazily, since the controls come from a ViewStub and may be
            // missing.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String filePath) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved to a full path by the service and checked on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean isNewTrackInfo(String url) {
        // False for a null URI and for the URI whose last fetch came back empty, so that stream is
        // not fetched again.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow changing the system settings. The answer comes back in
     * onActivityResult().
     */
    private void requestWriteSettingsPermission(int requestCode, int which) {
        // The answer from the system settings screen comes back in onActivityResult under request
        // code 50, where the stored code and position resume the save.
        permissionRequestCode = requestCode;
        permissionRequestPosition = which;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(intent, 50);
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

    /**
     * Hands the given playlist to the audio service, keeping the track that the service
     * is playing selected in it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service plays a
        // different list, the call returns before handing anything over.
        if (audioService != null && newPlaylist != null) {
            final Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.ensureInitialized();
                // When the service's list equals the field playlist, the index is not recomputed;
                // otherwise the service must be playing the same list for the handover to go on.
                if (!nowPlaying.isEqualTo(playlist)) {
                    if (!nowPlaying.isSameAs(newPlaylist)) {
                        return;
                    }
                    int matchIndex = nowPlaying.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // reports. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URI; for example, a reordered reload finds the track at its
                    // new position.
                    if (matchIndex == -1
                            || !AudioItem.areSame(nowPlaying.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the track that's playing, first by item, then by URL
                            matchIndex = newPlaylist.indexOf(currentItem);
                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                // The new list takes the service's playback state so views built from it show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which gives it this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped.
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
     * Applies the given foreground color to the player controls. If no color is given, the
     * color is taken from the toolbar theme instead.
     *
     * @param color the color to apply, or -1 to use the color from the toolbar theme
     */
    private void applyToolbarTheme(int color) {
        // -1 means the color is taken from the toolbar theme; if that theme attribute does not
        // resolve, toolbarThemeColor keeps its previous value.
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        // The accent falls back to the foreground color and is replaced by the theme's accent
        // color when the theme resolves.
        toolbarAccentColor = toolbarThemeColor;

        int themeId = ThemeUtils.resolveThemeAttr(Radio238100.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio238100.this, themeId),
                    toolbarThemeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService to set the track that was clicked in the context menu as
     * ringtone, notification sound or alarm sound.
     *
     * @param which the index of the track in the playlist
     * @param ringtoneType the type of sound to set (RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM)
     */
    private void setAsRingtone(int which, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, then
        // live streams and, for ringtones, devices without telephony are refused. Only then does
        // SetRingtoneService start, and it reports back through the broadcasts SetRingtoneReceiver
        // is registered for.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Playlist s = playlist;
            if (s != null) {
                AudioItem item = s.isValidIndex(which) ? s.getItem(which) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot be stored as a sound, so the toast names the sound
                        // type that was asked for.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", s.folder);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up only once and then reused.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects the given track, designated using its position in the playlist, and starts
     * playing it if the audio service is connected.
     *
     * @param index the track number, starting from zero
     */
    private void playTrack(int index) {
        // Moves the playlist to the index and, with a bound service, makes the service play it
        // there; unbound, only the index changes.
        final Playlist s = playlist;
        if (s != null) {
            s.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a missing adapter or unknown index ends the call
        // after the playlist index has already moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(s);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlayerViews read the new
            // now-playing text from the service.
            trackTitleView = null;

            // If the connection is not up yet, binding now lets onServiceConnected update the
            // views; otherwise they are updated right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup so the text survives even when the view does not exist.
        echos = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Turns a RingtoneManager type into its display name; any other type throws
    // IllegalArgumentException.
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        // Always returns "radio_event": the lowercased "Radio" followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and to save
     * it afterwards.
     */
    private void refreshPlaylist() {
        // The manager expands the playlist from the track resources and, through
        // SAVE_AFTER_EXPANDING, saves it; the outcome arrives as PLAYLIST_EXPANDED or as an ERROR
        // with ERROR_EXPANDING.
        Intent playlistIntent = new Intent("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio238100_PlaylistManager.class);
        // The playlist handed over carries the folder, modes and class-name id but no tracks; the
        // tracks come from the resource arrays passed as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238100/radio_playlist_813003_740234_238100";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Radio238100_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238100_track_files);
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238100_track_titles);
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238100_track_descriptions);
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238100_track_types);
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME",
                "Radio238100_playlist.json");
        playlistIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expanding
        // error.
        startRefreshAnimation();
    }

    /**
     * Sets the list adapter, or hands the playlist to the existing adapter, restores the
     * list position and starts a pending auto play.
     */
    private void updateTrackList() {
        // Shows the current playlist, restores the list position saved by savePlaybackState, and
        // runs a pending auto play if the service is bound.
        if (recyclerView == null) {
            // recyclerView is not initialized yet, wait for that to happen before updating
            return;
        }

        // The adapter is created once; later calls just hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio238100));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Position 0 is used when nothing was saved.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean handled = false;
            if (autoPlayTrack >= 0) {
                final Playlist s = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(s);
                // Unlike onServiceConnected, a pending track plays here only if the service is
                // stopped or paused on another list, so a running session is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it cannot start
                // later by surprise.
                autoPlayTrack = -1;
                handled = true;
            } else if (autoPlayPending) {
                final Playlist s = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(s);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                handled = true;
            }
            if (handled) {
                autoPlayPending = false;
            }
        }
    }

    // These preferences hold the shuffle and repeat modes; the list position and playback state go
    // to getPreferences instead.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of preference: the stored mode, then the playlist's, then the service's, and
        // SEQUENTIAL when none is available.
        final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
        final String saved = getPrefs().getString("PLAYLIST_MODE", null);
        return saved != null ? Playlist.ShuffleMode.valueOf(saved) : playlist != null ? playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() : sequential;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF is the default when nothing is stored.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Saves the list position and the playlist's playback state and current track to the
     * activity preferences.
     */
    private void savePlaybackState() {
        // Nothing is saved until the layout manager exists; NO_POSITION is stored as 0 so
        // updateTrackList scrolls to the top.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != RecyclerView.NO_POSITION) ? index : 0;

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // State and current track are stored only when a playlist is present; the
                        // list index is stored either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if this activity's playlist is the audio service's playlist, false otherwise.
     *
     * @return true if this activity's playlist is the audio service's playlist, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or no playlist exists, so callers may skip their own
        // null checks.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level 23 no runtime check exists, so writing settings is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as voice capable; only PHONE_TYPE_NONE counts as not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With the menu item present the progress view replaces it at once and the deferred
        // request is cleared; without it, the request waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // The menu item doesn't exist yet, start once the menu is created
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears both the progress view and any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Updates the track title, the current time and the play/pause buttons from the audio
     * service when it is playing this playlist.
     */
    private void updatePlayerViews() {
        // Does nothing unless the service plays this activity's playlist; otherwise the views keep
        // what they show.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is fetched only when the view is not cached, which playTrack and
                // onStop arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first makes sure only one update chain runs, even after repeated
                    // calls.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The current playlist is handed to the manager through setLoadedPlaylist before the SAVE
        // request starts, and the manager writes it to the same json file that loadPlaylist reads.
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.action.SAVE", null, this,
                Radio238100_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238100_playlist.json");
        Radio238100_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Implements the OnClickListener callback, playing a track or taking the appropriate
     * action if one of the buttons is clicked. If the view clicked is null, does nothing.
     *
     * @param view the View that was clicked
     */
    @Override
    public void onClick(View view) {
        // Play always sends the current index, or 0 without a playlist. PLAYER_TYPE 3 matches the
        // playerType set on the service.
        if (view == null) {
            // Handles the player controls and the shuffle and repeat indicators by view id.
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist on every play, taking over from whatever list
                // it held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Class cls = audioService.getClass();
                final String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, cls);
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238100");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Class cls = audioService.getClass();
                final String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, cls);
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Class cls = audioService.getClass();
                final String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, cls);
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // While the service plays this list it moves the track; otherwise only the local index
            // moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                final Class cls = audioService.getClass();
                final String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, cls);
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
                final Class cls = audioService.getClass();
                final String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, cls);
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
            // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode switcher = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            switch (switcher) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // The item id carries the track position and the group id the action, as added in
    // onCreateContextMenu. Handled groups return true even when their action is turned off;
    // unknown groups go to super.
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logPlay = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm first need permission to write system
                    // settings, then storage access through saveAudioWithPermission.
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    String text;
                    final Playlist list = playlist;
                    if (list != null) {
                        AudioItem audioItem = list.getItem(which);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // When the item yields no text, the share falls back to
                                // listening_to with the app name.
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(Radio238100.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio238100.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        // Get info for this item
                        pendingTrackItem = audioItem;
                        // onPrepareDialog starts the fetch for the pending item when dialog 3 is
                        // shown.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Download this item and play it when done
                        int requestId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio238100_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                        }

                        // The load request travels as a PendingIntent too, so the saved playlist
                        // can be loaded again before playing.
                        Intent loadIntent = Radio238100_PlaylistManager.createLoadIntent(this, "Radio238100_playlist.json");
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playServicePendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // On success the break skips the error toast below; a null PendingIntent
                        // reaches the toast instead.
                        if (playServicePendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, playServicePendingIntent);
                            } else {
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playServicePendingIntent);
                                startService(intent);
                            }
                            logPlay = true;
                            break;

                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // Group 12 downloads without playing, directly or through an intent with auto play
                // off.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Download this item without playing it
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(which);
                logPlay = true;
                break;

            case 16:
                // Pause and stop act only when the chosen track is the current one of the list the
                // service is playing.
                if (audioService != null && playlist != null) {
                    final Playlist currentList = audioService.getPlaylist();
                    boolean same = playlist.isSameAs(currentList) && playlist.isCurrentIndex(which);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Class cls = audioService.getClass();
                        final String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, cls);
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    final Playlist currentList = audioService.getPlaylist();
                    boolean same = playlist.isSameAs(currentList) && playlist.isCurrentIndex(which);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Class cls = audioService.getClass();
                        final String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, cls);
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Group 18 resets the track's stored progress to 0, stopping playback first if
                // that track is playing. Without a cache service only a playing track is stopped,
                // and the list is redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final Playlist currentList = audioService.getPlaylist();
                    boolean same = playlist.isSameAs(currentList) && playlist.isCurrentIndex(which);
                    if (same) {
                        // Playing this item, stop it first
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(which), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(which), 0);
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
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Only the play actions, groups 11 with a started download, 14 and 15, log a Play event.
        if (logPlay) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238100");
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept, shown as an action with its icon, only when shareVisible is set.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded. Its reference is stored for the
        // animation, and a request made before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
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
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items left unselected are offered to super, whose answer is returned.
        boolean selected = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;

            case R.id.refresh:
                // The list position is saved first so updateTrackList can restore it after the
                // refresh.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238100");
                Analytics.trackEvent("Radio",
                        "Refresh",
                        null);
                selected = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Class cls = audioService.getClass();
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, cls);
                    startService(intent);
                }
                selected = true;
                break;

            case R.id.share: {
                String nowPlayingText = "";
                AudioItem item2 = null;
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string. The URL is then appended after a space. Without a current track in the
                // service, the local current item is used, and as a last resort the app name.
                if (audioService != null && audioService.isActive()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, statusText);
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    item2 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item2);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Radio238100.this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                selected = true;
                break;
            }

            // The shuffle items leave selected false, so they are also passed on to super.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only with a playlist present; otherwise they go to
                // super.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;

        }
        if (!selected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return selected;
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;

        switch (which) {

            // Dialog 2 shows the track info. Its view is kept in trackInfoView for onPrepareDialog
            // and for saving the scroll offset, and both OK and cancel clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running
                // fetch and removes the dialog; with no fetch running nothing more happens.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio238100_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", echos);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to AudioService
            serviceBinding = true;
            final Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio238100_PlaylistManager.isSavingOrExpanding(Radio238100.this)) {
            savePlaylist();
        }

        if (preparingTask != null) {
            preparingTask.cancel(true);
            preparingTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        // Dialog 2 is filled from the trackInfo fields, and each section with its heading and line
        // is hidden when its text is null or empty.
        if (which == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    // A missing title is replaced by the track_has_no_title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }
                View labelArtist = trackInfoView.findViewById(R.id.artist_heading);
                View lineArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.GONE);
                    }
                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.GONE);
                    }
                    if (textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                } else {
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.VISIBLE);
                    }
                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.VISIBLE);
                    }
                    if (textArtist != null) {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }
                View labelAlbum = trackInfoView.findViewById(R.id.album_heading);
                View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.GONE);
                    }
                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.GONE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                } else {
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.VISIBLE);
                    }
                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.VISIBLE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                }
                View labelYear = trackInfoView.findViewById(R.id.year_heading);
                View lineYear = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (labelYear != null) {
                        labelYear.setVisibility(View.GONE);
                    }
                    if (lineYear != null) {
                        lineYear.setVisibility(View.GONE);
                    }
                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                } else {
                    if (labelYear != null) {
                        labelYear.setVisibility(View.VISIBLE);
                    }
                    if (lineYear != null) {
                        lineYear.setVisibility(View.VISIBLE);
                    }
                    if (textYear != null) {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                }
                View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.GONE);
                    }
                    if (lineShoutcast != null) {
                        lineShoutcast.setVisibility(View.GONE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (lineShoutcast != null) {
                        lineShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View labelDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.GONE);
                    }
                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.GONE);
                    }
                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                } else {
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.VISIBLE);
                    }
                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; it
                        // happens only when a description is shown.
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
                }
            }
        } else if (which == 3) {

            // Preparing dialog 3 starts the fetch, so each time it is shown one fetch starts for
            // the pending item.
            final AudioItem mi = pendingTrackItem;
            if (mi != null) {
                final boolean isLive = mi.type.isLiveStream();
                if (isLive) {

                    // Metadata from stream tags asynchronously
                    if (isNewTrackInfo(mi.uri)) {
                        pendingTrackItem = mi;
                        StreamInfoTask.MetadataListener callback = new StreamInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata meta) {
                                trackInfoTask = null;
                                // An empty result is remembered so this URI is not fetched again.
                                if (meta == TrackMetadata.empty()) {
                                    lastBadHtml = mi.uri;
                                }
                                Radio238100.this.showTrackInfo(mi, meta, null);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(mi.uri);
                    } else {
                        showTrackInfo(mi, TrackMetadata.empty(), null);
                    }
                    return;
                }
                // Non-live items are read as file tags, from the assets or from the remote file.
                pendingTrackItem = mi;
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        trackInfoTask = null;
                        Radio238100.this.showTrackInfo(mi, TrackMetadata.empty(), trackInfo);
                    }
                };
                if (mi.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String assetPath = mi.uri;
                        String folder = playlist.folder;
                        // The playlist folder is prefixed when set: folder "Radio" and URI "a.mp3"
                        // give "Radio/a.mp3".
                        String path = folder != null && !folder.equals("") ? folder + "/" + assetPath : assetPath;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets a dialog, with the plain item
                        // title and no tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(mi, TrackMetadata.empty(), null);
                                }
                            });
                        }
                    }
                } else {

                    // Metadata asynchronously from HTML page
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(mi.uri);
                }
            } else {
                // Without a pending item the progress dialog closes and an error event is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }
                    });
                }
                Analytics.trackEvent("Radio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones saveAudioWithPermission asks with, and the stored position
        // names the track.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Save the audio.
                    setAsRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Save the audio.
                    setAsRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Save the audio.
                    setAsRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared in every case, granted or not, so a stale position cannot
        // be reused.
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now held, the save resumes,
        // which may still ask for storage access; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
                    saveAudioWithPermission(permissionRequestCode, permissionRequestPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, since onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238100_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced by the radio controls; if inflation gives no view it is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The stub is replaced with the controls layout after inflating, with the id set to NO_ID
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

        // The list is set up here; updateTrackList returns early until this has happened.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name has been picked yet. One is picked once per instance and used
        // for the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean trackInfo = false;
        if (savedInstanceState != null) {
            // Both a showing dialog and a pending fetch count as track info, which makes the
            // playlist load below take a maximum age of 0.
            showingTrackInfo = trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            echos = savedInstanceState.getString("StatusText");
            // The restored title is put back in the view at once.
            if (echos != null) {
                setTrackTitle(echos);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play the selected track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play is wanted only on a fresh start, not after recreation and not when opened from
        // a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // With the manager idle, an expandable playlist is loaded, while a fixed one is built
        // right here from the resources.
        if (!Radio238100_PlaylistManager.isLoadingOrExpanding(this)) {

            // No pending load or expand operation - load the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio238100_track_types,
                    R.array.Radio238100_track_files);

            if (playlistExpandable) {

                // Playlist has at least one expandable item, so the refresh action is needed
                refreshNeeded = true;

                // A maximum age of 0 is passed while track info is involved, and a day otherwise;
                // a saved copy older than that is not loaded, which leads to a refresh.
                long maxAge = (showingTrackInfo || trackInfo)
                        ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio238100/radio_playlist_813003_740234_238100";
                expander = expander.addTracks(this,
                        R.array.Radio238100_track_files,
                        R.array.Radio238100_track_titles,
                        R.array.Radio238100_track_descriptions,
                        R.array.Radio238100_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // A fixed playlist is ready at once, so the list is shown without waiting for any
                // broadcast.
                playlist = expander.build();
                updateTrackList();
            }
        } else {

            // With the manager busy, the flags come from the saved state; only on a fresh start
            // are they worked out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238100_track_types, R.array.Radio238100_track_files);
                refreshNeeded = playlistExpandable;
            }

            // There is a pending expand operation - start progress
            if (Radio238100_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(Radio238100.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238100_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int which) {
        // The item id of every entry is the track position and the group id the action that
        // onContextItemSelected runs. Invalid positions get no menu entries, and the ringtone
        // entry also needs telephony.
        final Playlist s = playlist;
        if (s != null && s.isValidIndex(which)) {
            AudioItem item = s.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isVoiceCapable()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(final int which) {
        // Negative positions are ignored.
        if (which >= 0) {
            playTrack(which);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238100");
        }
    }

    @Override protected void onToolbarSwatchReady(int newBarColor, int newShapeColor) {
        // A bar color of -1 leaves the controls background as it was; the shape color goes to
        // applyToolbarTheme, where -1 again means the theme color.
        if (newBarColor != -1) {
            toolbarColor = newBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(newShapeColor);
    }

    // Overridden with an empty body, so leaving the app runs nothing here.
    @Override
    protected void onUserLeaveHint() {
    }

    // Updates the title, time, buttons and blinker from AudioService broadcasts; broadcasts are
    // dropped unless the service is playing this activity's playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {

                String stringState = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; other states change nothing before
                // the list redraw.
                switch (AudioService.PlaybackState.valueOf(stringState)) {

                    case Preparing:
                        // Preparing shows the new track's text and the pause button at once, and
                        // resets the time to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily here and reset along with the time.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (echos != null &&
                                !echos.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The time text follows the seek position even when there is no seek bar.
                    int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title shows
                // real text, the incoming text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            echos != null &&
                            !echos.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Applies playlists that the manager loaded or expanded, turns a failed load into a refresh,
    // and ends the refresh animation on expanding results.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced; true also when the
                // service has no playlist. It can only be true with a bound service, which the
                // setPlaylist call below relies on.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    final Playlist nowPlaying = audioService.getPlaylist();
                    isSamePlaylist = (nowPlaying == null || nowPlaying.isSameAs(playlist));
                }
                // Read before the replacement so getShuffleMode can still fall back to the old
                // playlist's mode when none is stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loaded = Radio238100_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is kept selected in the new list before the list
                    // is shown.
                    syncPlaylistWithService(playlist);

                    updateTrackList();
                    // The loaded list is saved again with the modes applied.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerViews();

                    // Reloading a paused list restarts the blinking time.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved playlist is rebuilt by expanding it.
                refreshPlaylist();

            } else if ("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isSamePlaylist = false;
                if (audioService != null) {
                    final Playlist nowPlaying = audioService.getPlaylist();
                    isSamePlaylist = (nowPlaying == null || nowPlaying.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Radio238100_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // No save follows here, since refreshPlaylist asked the manager to save after
                    // expanding.
                    updateTrackList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not an expanded playlist could be read.
                stopRefreshAnimation();

            } else if ("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jaldelix.bestradioapp.Radio238100.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name; only an expanding error
                    // stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService sends.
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
     * An AsyncTask that brings the cache states of the playlist's items up to date, checking
     * whether cached files still exist and which item is being played. When something
     * changed, the list's adapter is notified so that the list can refresh.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute; the background work reads the playlist and both services through
     * it.
     */
    Radio238100 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] unused) {
        boolean changed = false;
        // The references are read once so the loop keeps working on the same playlist and player
        // even if the activity replaces them.
        final Playlist p = owner.playlist;
        final AudioService player = owner.audioService;
        if (p != null && owner.audioCacheService != null) {
            // Queued downloads are started below only when the network state allows downloading.
            final boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (player != null) {
                final boolean playing = p.isSameAs(player.getPlaylist());
                // With another list playing, the empty item stands in for the current track, so no
                // item of this list matches it.
                AudioItem nowPlaying = playing ? player.getCurrentItem() : AudioItem.empty();
                int count = p.size();
                // Checking isCancelled each round lets onStop end the loop early.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem miw = p.getItem(i);
                    if (miw != null) {
                        String url = miw.uri;
                        boolean isNowPlaying = miw.isSameAs(nowPlaying);
                        // Only tracked items are examined; untracked ones can still get a playing
                        // status below.
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem entry = owner.audioCacheService.getCacheItem(url);
                            // A pinned entry keeps its pin only while the file is still
                            // present. A downloaded, unpinned entry is pinned under the same
                            // condition and otherwise goes back to NONE.
                            if (entry.pinned) {
                                if (!owner.cachedFileExists(entry.fileName)) {
                                    owner.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (owner.cachedFileExists(entry.fileName)) {
                                    owner.audioCacheService.setFlag(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            // QUEUED entries start downloading when allowed, but only for
                            // downloadable items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (miw.isDownloadable() && !miw.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(miw.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isNowPlaying)) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                        // player; in any other state it is skipped without counting as a change.
                        if (playing && isNowPlaying) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (player.isPaused()) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a player only the pins and files are checked: a pinned entry whose file
                // is gone loses its pin, and a downloaded entry is pinned or reset to NONE
                // depending on its file.
                int count = p.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem miw = p.getItem(i);
                    if (miw == null) {
                        continue;
                    }
                    String url = miw.uri;
                    if (owner.audioCacheService.isTracked(url)) {
                        CacheItem entry = owner.audioCacheService.getCacheItem(url);
                        if (entry.pinned) {
                            if (owner.cachedFileExists(entry.fileName)) {
                                continue;
                            }
                            owner.audioCacheService.setFlag(url, false);
                        } else {
                            if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (owner.cachedFileExists(entry.fileName)) {
                                owner.audioCacheService.setFlag(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
        } else if (owner.playlist != null) {
            AudioCacheService cS = owner.audioCacheService;
        }
        // The boolean is boxed into a Boolean, which onPostExecute unboxes.
        return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // The list is redrawn only when the task was not cancelled, something changed and the list
        // still exists.
        if (!isCancelled() && changed && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
}
