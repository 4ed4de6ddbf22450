/*
 * Runs a screen that lists the tracks of one radio playlist and drives their playback through a
 * bound AudioService, with a bound AudioCacheService tracking downloads. The playlist is either
 * built in onCreate from resource arrays or loaded or expanded by the playlist manager service,
 * which reports back through local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so `audioService`,
 * `cacheService` and `playlist` are the shared state that every handler checks before use.
 * Context-menu actions set tracks as ringtone, notification or alarm sound after the
 * write-settings and storage permission steps, share a track, show a track-info dialog filled by a
 * background lookup, and control cache downloads.
 */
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
 * The list adapter calls back into onItemClick and onCreateContextMenu with row positions, and
 * this activity is also the click listener for the play, pause and stop buttons and the other
 * control views.
 */
public class Radio239381 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Held statically, so every instance of this activity uses the same helper object when
     * isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();
    /**
     * Stays -1 until onCreate fills it from AppUtils.getDefaultIndex. The share actions pass it to
     * AppUtils.getAppName when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * -1 while no ringtone request is pending. While one is pending, pendingPermPosition holds the
     * list position.
     */
    private int pendingPermRequest = -1;
    /**
     * The code in pendingPermRequest is 1, 2 or 3, the same as the context-menu group it came
     * from. Both fields are always set and cleared together, and onActivityResult resumes the
     * request only when both differ from -1.
     */
    private int pendingPermPosition = -1;
    /**
     * The activity's own playlist. It is replaced by the manager's playlist on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and on service connection it can become the very object the service
     * holds.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Keeps this starting value until applyToolbarColors runs, which onCreate does as its last
     * step.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested is set just before a
     * bindService call, so onStart and playTrack do not bind twice while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each of these four flags gates both adding its context-menu entry and acting on that entry
     * in onContextItemSelected. No shown code sets them to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped on each run of the blink runnable. The value read before the flip decides whether
     * the time text is shown or hidden.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity. Lookup callbacks post all dialog work
     * through it instead of touching dialogs directly.
     */
    private final Handler handler = new Handler();
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int rotation = -1;
    private CacheSyncTask syncTask;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, either when the service connects or in refreshList, whichever finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch, meaning no saved bundle and not started from a notification. It
     * makes track 0 play once if the service is stopped, or paused on another playlist.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a request to show refresh progress that was made before the menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWanted;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of dialog 2. They are written by showTrackInfo, saved
     * in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up while progress dialog 3 is shown. It is saved in the
     * bundle so that a recreated activity starts the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The lookup currently running. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata lookup returned TrackMetadata.empty().
     * A later info request for the same uri skips the lookup, and the analytics label depends on
     * it.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Null until the menu is created, and also null when onCreateOptionsMenu removes the refresh
     * item.
     */
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AsyncInfoTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private int toolbarColor;

    /**
     * Handles binding to AudioService. It works out which playlist the service and the screen
     * share, and it runs any auto-play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service. The audioService null checks
            // below allow for that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgressDisplay();
            // When the service is paused on this playlist, the time text starts blinking again
            // right after reconnecting.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // There are three cases. If the service has no playlist or an empty one, it takes
            // ours. If it holds the same playlist, the activity adopts the service's instance so
            // the current index and state match, and the adapter is pointed at it. If it holds
            // another playlist, that playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlistService = audioService.getPlaylist();
                if (playlistService == null || playlistService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlistService)) {
                    playlist = playlistService;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistService);
                    }
                }

                // An explicit track wins over the generic auto-play. Both are cleared here, so
                // reconnecting does not play anything a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // && binds tighter than ||. So track 0 plays when the service is stopped, or
                    // when it is paused on a different playlist. A service paused on this playlist
                    // is left as it is.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles binding to AudioCacheService. On each connection the cache files are prepared and a
     * fresh CacheSyncTask is started. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio239381_cache.dat");
            // The task is created only after cacheService is set, because doInBackground reads
            // radio.cacheService and does nothing useful without it.
            syncTask = new CacheSyncTask();
            syncTask.radio = Radio239381.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible. Example: with blinkVisible
     * false the text is hidden and the flag becomes true, so the next tick shows it again. It is
     * started in the Paused state and stopped for Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Polls the service position and reposts itself one second later for as long as the service
     * reports playing. A position of -1 is shown as 0:00. The chain stops by itself after the
     * first run that sees the service not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int seekPosition;
                // seekBar is only looked up in the Stopped broadcast case. Until then the runnable
                // takes the timeView branch and reposts itself on that view.
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share or status text for one track. The title comes first, then a parenthesis
     * with whichever of artist, album and year are present, then the uri when it can be shared.
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", which
     * then goes through the listening_to format. A track with no title falls back to its uri
     * alone, and a track with neither title nor uri gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts exists, and
                // commas go only between the parts that are present.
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
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // The text goes through the listening_to format, unless it is empty.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Takes a request code of 1, 2 or 3 and a list position. It stores both as pending, then makes
     * sure storage write permission is granted before calling setAudioAs. When permission is
     * missing, the work goes on in onRequestPermissionsResult, which reads the stored position.
     */
    private void saveAudioAs(final int permReq, final int position) {
        pendingPermRequest = permReq;
        pendingPermPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Any button other than positive counts as refusal and clears the
                                // pending request, in line with the showConfirmDialog contract.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the pending field rather than permReq, so
                                        // onRequestPermissionsResult gets the code stored at the
                                        // time of the click.
                                        ActivityCompat.requestPermissions(Radio239381.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
                                        return;
                                }

                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                            }
                        }
                );
            } else {
                // The pending fields stay set here. onRequestPermissionsResult uses the position
                // and then clears both fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permReq);
            }
        } else {
            // Request codes map onto ringtone types: 1 to 1, 2 to 2, 3 to 4.
            switch (permReq) {
                case 1:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
            }

            // Permission was already granted, so the action has run and nothing is left pending.
            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds.
     * onCreate passes one day, or 0 when track info is being restored, and onRestart passes one
     * day. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.action.LOAD",
                (Uri) null, this, Radio239381_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239381_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished lookup. The task and the pending track are cleared at once, and all view
     * and dialog work is posted to the handler: the progress dialog is removed, the trackInfo
     * fields are filled, and dialog 2 is shown, which makes onPrepareDialog lay it out.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata, final TrackInfo trackInfo) {

        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // empty() is compared by identity. It and null both leave the Shoutcast section
                    // empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: track title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune". An empty song title leaves just
                            // the track title.
                            trackInfoTitle = track.title + lineEnd + lineEnd + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Joins the online or offline status, the current and unique listeners,
                        // the peak, the maximum and the bitrate, one per line, into the text for
                        // the trackInfoShoutcast section.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are the file's tags, cleared when there are none, so
                    // those sections stay hidden in onPrepareDialog.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = track.description;
                    // New info always opens scrolled to the top. Only a recreated dialog uses a
                    // saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on whether the uri differs from lastBadHtml. After a
                    // failed stream lookup the listener sets lastBadHtml to this uri before
                    // calling here, so that case logs the "Invalid" label.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It also stores the mode under PLAYLIST_MODE, where
     * getDefaultPlaylistMode reads it first. A null or empty toast text shows nothing, as used by
     * the options-menu items.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playlistService = null;
        if (audioService != null) {
            playlistService = audioService.getPlaylist();
        }

        if (playlistService != null) {
            playlistService.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getDefaultPlaylistMode already sees
                // the new mode.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode rather
     * than a field write. The value is stored under REPEAT_MODE for getDefaultRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    // Hands a playlist loaded by the manager to the audio service, keeping the service's current track if possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service has no playlist, it simply takes the new one. If the service's playlist
        // equals ours, only the playback state is copied. If the service plays an unrelated
        // playlist, the method returns without touching the service. Otherwise the new playlist
        // gets the service's current position carried over before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistService = audioService.getPlaylist();
            if (playlistService != null) {
                Playlist.ensureInitialized();
                if (!playlistService.isEqualTo(playlist)) {
                    if (!playlistService.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playlistService.getCurrentIndex();
                    // The service's own index is trusted only when its item matches the item
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: the playing uri sits at row 4 of
                    // the new list, so index becomes 4.
                    if (index == -1 || !AudioItem.areSame(playlistService.getItem(index), audioService.getCurrentItem())) {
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
                    // When no match is found the index is -1, and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs for every service playlist that reaches this line, including one equal to
                // ours, so the new list reports the same playing, paused or stopped state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static and given the activity explicitly, so the background sync task can call it. It
     * returns false when the cache service is not bound or the file name is null or empty;
     * otherwise it checks whether the file at the service's path exists.
     */
    static boolean isCacheFileAvailable(Radio239381 radio, String fileName) {
        return radio.cacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * listener must treat BUTTON_POSITIVE as consent and anything else as refusal.
     * Both callers clear the pending request on refusal and on cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing this playlist, and
     * play shows in every other case, including playing some other playlist. The buttons are
     * looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPauseVisible = false;
        if (playing && this.isPlayingThisPlaylist()) {
            playPauseVisible = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playPauseVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playPauseVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than the last one that failed a stream lookup. A null uri
     * gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the system denies writing settings. It stores the pending request, and after the
     * user agrees it opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks again and continues through saveAudioAs.
     */
    private void requestWriteSettingsPermission(final int permReq, final int position) {
        this.pendingPermRequest = permReq;
        this.pendingPermPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                // The pending fields stay set across the settings screen, because
                                // onActivityResult needs them to resume.
                                startActivityForResult(intent, 50);
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                    }
                }
        );
    }


    /**
     * Reuses one Toast object, so a new message replaces the text of the one on screen instead of
     * queuing behind it. Null or empty messages are ignored.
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
     * A color of -1 means the text color of the toolbar theme is used. Any other value is used as
     * given. The toolbar text color is then derived as the theme's accent color, falling back to
     * themeColor, and the control buttons and the title and time texts are tinted with themeColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, themeColor keeps whatever value it had
            // before.
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = color;
        }


        this.toolbarTextColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView buttonView = (ImageView) this.findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) this.findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        buttonView = (ImageView) this.findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The checks run in order: external storage state "mounted", a playlist exists, the index
     * gives an item, the item is not a live stream, and a phone is present when the type is
     * ringtone. Only when all pass does SetRingtoneService get the item, the playlist folder and
     * the ringtone type. Each failure shows its own long toast.
     */
    private void setAudioAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The text is stored even when the view cannot be found, so the saved instance state still
     * carries it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    /**
     * Moves the playlist to the given row, takes the item from the adapter, hands the playlist to
     * the service, and sends the play action with the row index. If the adapter has no item or the
     * service is not bound, only the playlist index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
            startService(intent);
            // updateProgressDisplay sets the title only while titleView is null. Clearing it here
            // makes the next update pull the new track's now-playing text from the service.
            titleView = null;
            // When the service is not yet bound, the same play intent is used to bind.
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }

    }

    /**
     * Accepts the RingtoneManager types 1, 2 and 4, which are ringtone, notification and alarm.
     * The value 3 and any other value throw IllegalArgumentException, so callers must pass only
     * those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
        }

        return this.getString(resourceId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The expander's folder, modes and id are stored in the manager before the service
     * is started. The refresh item switches to progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.action.EXPAND",
                (Uri) null, this.getApplicationContext(), Radio239381_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio239381/radio_playlist_813003_740234_239381";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getDefaultPlaylistMode();
        expander.repeatMode = this.getDefaultRepeatMode();
        expander.id = this.getClass().getName();
        Radio239381_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio239381_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio239381_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio239381_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio239381_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239381_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It scrolls back to the
     * row saved by savePlaylistState, then runs any auto-play still waiting, using the same rule
     * as onServiceConnected: play when the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, this.playlist, R.layout.audio_list_row_radio239381));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's private file, separate from getPrefs().
            // listIndex is written by savePlaylistState.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The explicit track is used up even when it did not play because the service
                    // was busy with this playlist, so it never fires later.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // With nothing to auto-play, the method returns here and autoPlayPending
                        // stays false.
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * The named preferences file that holds the shuffle and repeat modes read by
     * getDefaultPlaylistMode and getDefaultRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Without one, the mode comes from the activity's playlist, then from the
     * service, and finally defaults to SEQUENTIAL. A stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Falls back to OFF when nothing is stored. An unknown stored name throws, as in
     * getDefaultPlaylistMode.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Records the first fully visible row for refreshList, along with the playback state and the
     * current track of the playlist. When no row is fully visible the position is -1, and it is
     * saved as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Checks playlist identity only, not playback state. A stopped service that holds this
     * playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime check, and the result is always true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh item with the progress layout. If the menu has not been built yet, the
     * request is remembered in progressWanted and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressWanted = false;
        } else {
            this.progressWanted = true;
        }

    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.progressWanted = false;
    }

    /**
     * Does nothing unless the service holds this playlist. While the service is active it shows
     * the position, and it restarts the one-second poll. Any queued poll is removed first, so only
     * one chain of progressRunnable runs on timeView.
     */
    private void updateProgressDisplay() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressRunnable);
                    this.timeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                // An inactive service resets the time to 0:00, but the buttons are still updated
                // below.
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Hands the current playlist to the manager statically and starts the SAVE action. The result
     * arrives as a PLAYLIST_SAVED broadcast, which the receiver does not act on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.action.SAVE", (Uri) null, this, Radio239381_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239381_playlist.json");
        Radio239381_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // The adapter may pass a negative position, such as RecyclerView.NO_POSITION, for a row
        // that is no longer bound. Such clicks are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio239381");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio239381_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by requestWriteSettingsPermission. If
        // writing is now allowed, the stored request goes on through saveAudioAs, which then
        // checks storage permission. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermPosition != -1) {
                    saveAudioAs(pendingPermRequest, pendingPermPosition);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermPosition = -1;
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
        if (view != null) {
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or at 0 when there is no playlist. Pause and stop just send the
            // matching service action. None of the three does anything while the service is
            // unbound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio239381");
                }
                return;
            }

            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, so the
                // change takes effect on the next play.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, starting from the saved mode rather than the
                // playlist's field, and shows a confirming toast.
                if (this.getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getDefaultRepeatMode();

                // Cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF. Any other mode
                // changes nothing.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        return;
                }

            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, and -1 goes straight to super. In a matched group, a
        // case that breaks out still returns true at the end, so only unmatched groups reach
        // super.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write settings. If it is missing, the
                // user is sent to the system screen, and the same code and position continue from
                // onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveAudioAs(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveAudioAs(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveAudioAs(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;
                // Shares the row's text from getNowPlayingText. When that text is empty, it falls
                // back to the listening_to text with the app name.
                case 4:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String itemText = this.getNowPlayingText(audioItem);
                                if (itemText.length() == 0) {
                                    itemText = this.getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.appNameResId));
                                }

                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", itemText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            this.startActivity(share);
                            return true;
                        }
                    }
                    break;
                // Stores the row as pendingTrack and shows progress dialog 3. onPrepareDialog for
                // id 3 then starts the lookup that ends in showTrackInfo.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Group 11 downloads the row's file and then plays it. The play intent carries the
                // row index, the player type, the playlist id, the manager prefix, the title, and
                // a pending load intent for the saved playlist. It is wrapped in a PendingIntent
                // that the cache starts when the download finishes. Live streams and
                // non-downloadable items fall through.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own RequestCodes.next() value, so
                                // the load and play intents stay distinct instead of matching each
                                // other.
                                final int resultCode = RequestCodes.next();
                                final String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                                }

                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio239381_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Radio239381_PlaylistManager.createLoadIntent(this, "Radio239381_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, resultCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                        intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(intent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio239381");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }

                                return true;
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }

                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Without it there is no intent
                    // fallback, and the case breaks out.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio239381");
                    return true;
                case 16:
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist. A pause or stop picked on any other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // For the service's current track, playback stops and the saved progress is
                    // set to 0. For any other row only the progress is reset, and that needs the
                    // cache service. The list is redrawn so the row shows the reset.
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }

                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file through the bound service, or otherwise
                    // through a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restored = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio239381_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // A track-info dialog counts as being restored either when it was on screen or when a
            // lookup was still pending.
            restoringTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWanted = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A saved bundle or a launch from a notification counts as a restore, and a restore turns
        // off the generic auto-play of track 0.
        if (bundle != null || fromNotification) {
            restored = true;
        }

        this.autoPlayPending = !restored;
        // While the manager is idle, an expandable playlist is loaded from its saved JSON,
        // accepting files up to a day old. During a track-info restore maxAge is 0. A
        // non-expandable playlist is built right here from the resource arrays and shown at once.
        if (!Radio239381_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio239381_track_types,
                    R.array.Radio239381_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio239381/radio_playlist_813003_740234_239381";
                expander = expander.addTracks(this,
                        R.array.Radio239381_track_files,
                        R.array.Radio239381_track_titles,
                        R.array.Radio239381_track_descriptions,
                        R.array.Radio239381_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getDefaultPlaylistMode();
                expander.repeatMode = this.getDefaultRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy, so its result will come as a broadcast. On a fresh
            // start only the expandable flag and the refresh need are worked out, and a running
            // expand shows progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio239381_track_types, R.array.Radio239381_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio239381_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Passing -1 takes the colors from the toolbar theme. onToolbarSwatchReady may later pass
        // a real color.
        this.applyToolbarColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track-info dialog and id 3 is the lookup progress dialog. As managed
        // dialogs, each is built once and reused until removeDialog, while onPrepareDialog runs on
        // every showDialog.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // bringing the dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the lookup and forgets the track.
                        // The dialog is removed so the next info request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays only when shareMenuShown is set, and then it is pinned to the bar
        // with an icon.
        if (this.shareMenuShown) {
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

        // The refresh item stays only when the playlist needs refreshing. Keeping a reference lets
        // showRefreshItem and hideRefreshItem swap its action view, and any progress requested
        // earlier is shown now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the pending lookup and stops blinking, so no callback or tick reaches this
        // activity after it is destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three share sources are tried in order. First comes the active service's now-playing
        // text, unless it is the no_track text, with a shareable uri appended. Next comes the text
        // of the playlist's current item. Last comes a listening_to line with the app name.
        String nowPlayingText = "";
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded playlist comes back
                // through refreshList, which scrolls to the saved row.
                savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio239381");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }

                String shareText = nowPlayingText;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report false even after applying the mode, so
            // super.onOptionsItemSelected also receives them. The repeat items count as handled
            // only when a playlist exists.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list state here means refreshList can scroll back to the same row after any
        // recreation.
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section, namely artist, album, year, trackInfoShoutcast and
                // description, has a heading, a line and a text view. All three are shown when the
                // field is non-empty and hidden with GONE when it is not.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out, and it
                        // restores trackInfoScrollY as saved in onSaveInstanceState. It happens
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio239381.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A live stream gets a stream lookup unless its uri is the one that failed last.
                // In that case the dialog opens at once with TrackMetadata.empty(), which leaves
                // the trackInfoShoutcast section empty.
                if (track.type.isLiveStream()) {
                    if (this.isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
                            // The stream's 7.html lookup finished; result is the metadata, or empty() when it did not load.
                            @Override
                            public final void onMetadata(TrackMetadata result) {
                                if (result == TrackMetadata.empty()) {
                                    // Remembering the failed uri means the next info request for
                                    // it skips the network lookup.
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, null, null);
                                } else {
                                    showTrackInfo(track, result, null);
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                    } else {
                        this.showTrackInfo(track, TrackMetadata.empty(), null);
                    }
                } else {
                    this.pendingTrack = track;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            if (trackInfo == null) {
                                // A failed lookup of a non-stream track shows no info dialog. It
                                // only removes the progress dialog and logs the failure.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                Analytics.trackEvent("Radio", "Show Track Info",
                                        "Error");
                            } else {
                                // Passing null metadata leaves the Shoutcast section blank.
                                showTrackInfo(track, null, trackInfo);
                            }
                        }
                    };

                    String fileName;
                    // Asset tracks are read from the app assets through a file descriptor. Other
                    // tracks are looked up remotely by uri. Both report through the same listener.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            fileName = track.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            // Asset tracks are opened from the app assets, under
                            // playlist.folder when that is set. For example, folder "a" and
                            // uri "b.mp3" open "a/b.mp3".
                            AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Analytics.trackEvent("Radio",
                                                "Show Track Info",
                                                track.type.isLiveStream() ? "Error" : "Error Wrong Type");
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }

                }
            } else {
                // Without a pending track, for example after the activity was recreated with
                // nothing saved, the progress dialog is removed and the case is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from saveAudioAs, and the position comes from pendingPermPosition
        // because the callback does not carry it. A denial or an empty result does nothing
        // visible. The pending request is cleared afterwards whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingPermPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermRequest = -1;
        this.pendingPermPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. The manager's last status decides the step: EXPANDED
        // expands again, and SAVED reloads the saved file up to a day old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio239381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Set when the activity is being recreated for a configuration change, and cleared again
        // in onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here must match the ones onCreate reads back. The dialog's scroll
        // position is taken only while the info dialog is shown; otherwise the last stored value
        // is written.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // The audio service is bound only when not bound and not already requested. The cache
        // service is bound on every start, paired with the unconditional unbind in onStop. Each
        // receiver is registered only if it is not already held, and the display is then brought
        // up to date with the service.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            // Registers for state, now-playing text, position, track-change and error broadcasts
            // from the audio service. All of them reach AudioServiceReceiver, which ignores them
            // unless this playlist is playing.
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateProgressDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio239381_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A completed or a pending binding is unbound. Both flags are reset so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            // Unbinds both a finished and a pending binding, and resets both flags so that the
            // next onStart binds again.
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        this.cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Stops the position poll. The cached title and seek bar views are dropped, so the next
        // start looks them up again and updateProgressDisplay sets the title afresh.
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressRunnable);
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background as it is. The text color is passed to
        // applyToolbarColors, where -1 again means the theme colors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, synchronise
         * it with the service and redraw the list. Only LOADED writes it back with savePlaylist,
         * and only EXPANDED hides refresh progress. NOT_LOADED triggers an expand from resources,
         * and an ERROR with status ERROR_EXPANDING hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlistService;

            if ("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. True means the service has no playlist or the one being replaced, and
                // in that case the service receives the new object too.
                boolean isPlayingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Every loaded or expanded playlist gets the default repeat and shuffle modes,
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                playlistService = Radio239381_PlaylistManager.getPlaylist();
                if (playlistService != null) {
                    playlist = playlistService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();
                    // If the service is paused on the new playlist, the time text starts blinking
                    // as it would after a reconnect.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }

            } else if ("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                playlistService = Radio239381_PlaylistManager.getPlaylist();
                if (playlistService != null) {
                    playlist = playlistService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                hideRefreshItem();
            } else if (!"com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldelix.bestradioapp.Radio239381.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra holds a
                    // name that is not one of its constants.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }

            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. For a state change,
         * the buttons, the title, the time and the blinking are updated for the new state, and the
         * list is redrawn so each row shows its status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) return;
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new track's title, pause as visible, a steady time text
                    // and 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared, except when it already shows the no_track
                        // text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the broadcast's SEEK_POSITION extra, defaulting to 0. It
                // updates the seek bar when one has been found, and the time text in either case.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track text. A non-empty text arriving
                // while the service is stopped blanks the title instead, unless the title already
                // shows no_track.
                String nowPlayingText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Reconciles cache entries for every playlist row off the main thread. Pinned entries whose
     * file is gone lose the pin. Downloaded entries are pinned when their file exists and reset to
     * NONE when it does not. With a service bound, queued downloads start when downloading is
     * allowed, stale PLAYING or STREAMING rows become STOPPED, and the current row gets the
     * service's live state. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio239381 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem currentTrack;
            boolean filesChanged = false;
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;

            if (playlist != null && radio.cacheService != null) {
                // QUEUED downloads start only when downloading is allowed.
                boolean allowQueued = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    Playlist playlistService = audioService.getPlaylist();
                    boolean serviceUsesPlaylist = playlist.isSameAs(playlistService);
                    if (serviceUsesPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, AudioItem.empty() stands in for
                        // the current item, and the serviceUsesPlaylist checks below keep that
                        // case from marking a row as current.
                        currentTrack = AudioItem.empty();
                    }

                    int itemCount = playlist.size();

                    // The loop stops early once the task is cancelled, as happens when onStop
                    // cancels it.
                    for(int i = 0; i < itemCount && ! this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);
                            if (radio.cacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = isCacheFileAvailable(radio, cacheItem.fileName);
                                    if (! fileExists) {
                                        radio.cacheService.setFlag(url, false);
                                        filesChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCacheFileAvailable(radio, cacheItem.fileName);
                                    if (fileExists) {
                                        radio.cacheService.setFlag(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    filesChanged = true;
                                }
                                // The state comes from the entry read before the updates above. So
                                // an entry just reset to NONE is still judged here by its old
                                // state.
                                CacheItem.CacheState playbackCacheState = cacheItem.state;
                                if (allowQueued && playbackCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((playbackCacheState == CacheItem.CacheState.PLAYING || playbackCacheState == CacheItem.CacheState.STREAMING) && (!serviceUsesPlaylist || !isCurrentItem)) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    filesChanged = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. A stopped service leaves the row's
                            // status unchanged.
                            if (serviceUsesPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    filesChanged = true;
                                } else if (audioService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    filesChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pinned and downloaded file checks
                    // run, and no playback status is touched.
                    int itemCount = playlist.size();
                    for(int i = 0; i < itemCount && ! this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = isCacheFileAvailable(radio, cacheItem.fileName);
                                    if (! fileExists) {
                                        radio.cacheService.setFlag(url, false);
                                        filesChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCacheFileAvailable(radio, cacheItem.fileName);
                                    if (fileExists) {
                                        radio.cacheService.setFlag(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    filesChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return filesChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean filesChanged = (Boolean)result;
            if (! this.isCancelled() && filesChanged && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
