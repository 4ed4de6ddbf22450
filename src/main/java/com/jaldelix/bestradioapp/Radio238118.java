/*
 * Shows audio tracks in a RecyclerView above a media control bar, playing them through a bound
 * AudioService while a bound AudioCacheService tracks downloads and cached files. The playlist is
 * built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Radio238118_PlaylistManager, which answers with local broadcasts. onStart binds both services
 * and registers three local receivers, and onStop undoes all of it. The control bar follows the
 * service only while the service's playlist isSameAs this one. Context menu items set sounds after
 * permission steps, share, manage cached copies, or open a track info dialog filled by background
 * tasks.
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

import com.jaldelix.bestradioapp.AudioService.PlaybackState;
import com.jaldelix.bestradioapp.Playlist.AdvanceMode;
import com.jaldelix.bestradioapp.Playlist.ExpandMode;
import com.jaldelix.bestradioapp.Playlist.PlaylistExpander;
import com.jaldelix.bestradioapp.Playlist.RepeatMode;
import com.jaldelix.bestradioapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

//This class implements Audio list UI using RecyclerView

public class Radio238118 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it as "StatusText" and the receivers can compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * -1 means nothing is pending. The values 1, 2 and 3 also serve as the runtime permission
     * request code, which onRequestPermissionsResult maps back to the ringtone, notification and
     * alarm types.
     */
    private int pendingSoundType = -1;      //Type of sound that is waiting for Set as... after permission is granted
    private int pendingTrackIndex = -1;     //Index of track that is waiting for Set as... after permission is granted
    /**
     * Starting values only; applyToolbarColor replaces controlColor with the given or themed
     * foreground and derives controlTintColor from it.
     */
    private int controlColor = -536870913;  //Color for control buttons in media control bar
    private int controlTintColor = -536870913; //Tint for control buttons in media control bar
    private int toolbarColor;               //Color for media control bar
    private ImageButton playButton;         //Play image button
    private ImageButton pauseButton;        //Pause image button
    private ImageButton stopButton;         //Stop button
    private boolean serviceBound = false;   //True if service is connected
    private boolean serviceBindRequested = false; //True if service bind was requested
    private boolean ringtoneMenuEnabled = false; //True to set ringtone context menu items
    private boolean notificationMenuEnabled = false; //True to set notification sound context menu items
    private boolean alarmMenuEnabled = false; //True to set alarm sound context menu items
    private boolean shareMenuEnabled = false; //True to set share context menu items
    private boolean shareActionVisible = false; //True to show share action button in Action Bar
    private boolean timeTextVisible = false; //True if time text view is visible when blinking
    private boolean playlistExpandable;     //True if there is a playlist that needs to be expanded
    private boolean autoPlayOnStart;        //Auto play first track when loading list
    private TextView trackTitleView;        //Text view for track title
    private TextView timeCurrentView;       //Text view for current track position
    /**
     * Resolved once in onCreate and passed to AppUtils.getAppName when a share has no track text
     * and falls back to the app name.
     */
    int appNameResId = -1;                   //Holds value from AppUtils.getDefaultIndex()
    /**
     * Read from the launching intent's "AutoPlayTrack" extra. Whichever of onServiceConnected and
     * refreshTrackList first runs with both a playlist and a connected service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;         //Index of track to be auto played
    /**
     * Filled from the default display's rotation in onCreate when a display is available.
     */
    private int displayRotation = -1;       //Rotation of the default display
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created while the activity is constructed, so it posts to the main looper; showTrackInfo and
     * onPrepareDialog go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;      //Reference to AudioService object
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the control bar and
     * reconciles the service's playlist with the one this activity loaded.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service object is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update button states and set play time text
            refreshPlaybackUi();

            // Start blinking if paused
            if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If we have a playlist, get a reference to the active playlist
            if (playlist != null && audioService != null) {
                // Three outcomes: a service with no or an empty playlist is given this one; a
                // service already on the same list lends its instance, so current index and state
                // come from it; a service on a different list is left untouched.
                Playlist tempPlaylist = audioService.getPlaylist();

                // If the service has no playlist, give it the one we loaded
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    // playerType 3 accompanies every hand-over of this activity's playlist to the
                    // service, here and in playTrackAt, onClick, syncPlaylistWithService and the
                    // playlist receiver.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the playlists match, use the active one
                    if (playlist.isSameAs(tempPlaylist)) {
                        // From here on this activity and the adapter use the playlist returned by
                        // the service instead of the one loaded earlier.
                        playlist = tempPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Sync adapter source
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }

                 // autoPlayTrack wins over autoPlayOnStart. Both are cleared, so a later
                 // refreshTrackList does not play again, and the early return skips the
                 // first-track branch.
                 if (autoPlayTrack >= 0) {
                     // Play the requested track
                     playTrackAt(autoPlayTrack);
                     autoPlayTrack = -1;
                     autoPlayOnStart = false;
                     return;
                 } else if (autoPlayOnStart) {
                     // Play first track
                     if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                         // Reached when the service is stopped, or paused on another playlist.
                         // Paused on this playlist, or playing anything, leaves playback alone.
                         playTrackAt(0);
                     }
                     autoPlayOnStart = false;
                 }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; serviceBindRequested stays true, so onStart does not
            // bind again until onStop resets both.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; each connect starts a new CacheSyncTask that checks this
     * playlist's items against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The same ServiceBinder cast as for the audio service; a different binder type throws
            // ClassCastException.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchFile and loadFile run in this order, and the sync task is started only after
            // both calls have returned.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238118_cache.dat");
            // The task reads playlist, audioCacheService and audioService through this activity
            // field on its background thread; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio238118.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;  //Receives messages from the audio service
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    protected LinearLayoutManager layoutManager; //Manages the layout of the list
    protected RecyclerView recyclerView;  // The RecyclerView
    /**
     * Current playlist; replaced by the service's instance in onServiceConnected and by the
     * manager's playlist in PlaylistManagerReceiver. It stays null until a build, load or expand
     * completes.
     */
    private Playlist playlist;          // Playlist object
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    private SeekBar seekBar;
    /**
     * Started on each cache service connect; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService; // Reference to audio cache service
    private boolean cacheBound; // true if bound to audio cache service
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncInfoTask cacheObserver;
    private SetRingtoneReceiver setRingtoneReceiver; // Receives messages from Set Ringtone Service
    private PlaylistManagerReceiver playlistReceiver; // Receives messages from Playlist Manager
    private MenuItem refreshMenuItem; // Refresh icon
    private boolean startProgressWhenReady; // True to start progress animation after refresh menu item becomes available
    private boolean needRefreshAction; // True if refresh action menu item visible

    //Track Info stuff
    private static boolean trackInfoEnabled = true;
    /**
     * Saved as "ShowingTrackInfo". The dialog's OK button and cancel set it false, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo; // True if showing Track Info dialog
    /**
     * Text sections of the track info dialog, filled by showTrackInfo, saved and restored across
     * recreation, and shown by onPrepareDialog only when non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY; //Scroll position of the track info dialog
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask; //For getting metadata
    /**
     * Saved as "GettingTrackInfo" so a lookup in progress survives recreation; onCreate then
     * treats track info as pending.
     */
    AudioItem trackInfoItem; // Set while getting track info
    /**
     * Created in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView; // The inflated layout associated with the track info dialog
    /**
     * Uri of the last live stream whose metadata fetch came back as TrackMetadata.empty();
     * isNewHtml uses it to skip fetching that stream again. volatile so a write in the metadata
     * callback is visible to later reads. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    //Reachability checker for detecting broken parent activities
    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

    /**
     * Returns "radio_event": the lowercased "Radio" followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Returns the text for the given audio item, suitable for sharing
    private String buildNowPlayingText(AudioItem item) {
        // Details follow the title in parentheses, in the order album, artist, year, skipping
        // empty ones. For example, title "Song", album "A", year "1999" gives "Song (A, 1999)",
        // and title "Song" with only artist "B" gives "Song (B)". Without a title, the url is used
        // alone. A non-empty result goes through the listening_to format.
        String nowListeningText = "";

        // A null item yields "", as does an item with no title and no uri.
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean showArtist = trackArtist != null && trackArtist.length() > 0;
                boolean showYear = trackYear != null && trackYear.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    String detailText = trackTitle + " (";
                    if (showAlbum) {
                        detailText += trackAlbum;
                        if (showArtist) {
                            detailText += ", " + trackArtist;
                        }
                        if (showYear) {
                            detailText += ", " + trackYear;
                        }
                    } else if (showArtist) {
                        detailText += trackArtist;
                        if (showYear) {
                            detailText += ", " + trackYear;
                        }
                    } else if (showYear) {
                        detailText += trackYear;
                    }
                    // For title "Song", album "A", artist "B" and year "1999" the result is "Song
                    // (A, B, 1999)".
                    trackTitle = detailText + ")";
                }

                // Include link
                if (item.hasShareableUri()) {
                    // The url is appended after a space only for items whose hasShareableUri() is
                    // true.
                    nowListeningText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    // No link is added when hasShareableUri() is false, so the text is the title
                    // with its details only.
                    nowListeningText = trackTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowListeningText = item.uri;
            }
        }

        // "" is returned without formatting; both share paths then fall back to listening_to with
        // the app name.
        return nowListeningText.length() > 0 ? getString(R.string.listening_to, nowListeningText) : "";
    }

    // Sets a media file as a ringtone/notification/alarm if permission is granted
    // Asks for file saving permission if necessary, with a reason if it was denied earlier
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // The pending pair is stored before any asynchronous step, because the permission result
        // arrives later in onRequestPermissionsResult, which reads pendingTrackIndex. With
        // permission already held, the sound is set at once and the pair cleared.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Check for file writing permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user denied the request before; the explanation dialog then asks
            // again only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why it's needed
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // showPermissionDialog gives this listener to both buttons, so the
                                // id tells OK from Cancel; Cancel drops the pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:    // Ok
                                        // The callback method gets the result of the request
                                        ActivityCompat.requestPermissions(Radio238118.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:    // Cancel
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Back or a touch outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                // The pending pair stays set for the dialog listener and the permission result.
                return;
            }
            // The callback method gets the result of the request
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            // The request code is the sound type, 1, 2 or 3, so onRequestPermissionsResult knows
            // which RingtoneManager type to use.
            return;
        }

        // Permission granted, set the file as a ringtone, notification, or alarm
        switch (soundType) {
            // 1 is ringtone, 2 notification and 3 alarm, matching the context menu group ids; any
            // other value sets nothing.
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because no callback follows a direct set.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // Loads the saved playlist if it is not older than the given age
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved file if it is no older than maxAge
        // milliseconds. The answer comes back as PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        Intent loadIntent = new Intent
                ("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.action.LOAD",
                        null, this, Radio238118_PlaylistManager.class);
        loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME",
                "Radio238118_playlist.json");
        loadIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Shows the track info for the given item
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata,
            final TrackInfo trackInfo) {
        // Release resources
        trackInfoTask = null;
        // The task and item references are cleared first, so cancelling the progress dialog after
        // this point finds no task to cancel.
        trackInfoItem = null;

        // Show info
        if (handler != null) {
            // The text fields and dialog calls run in a Runnable on the main-thread handler rather
            // than in the calling task callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    // Set text
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // With a song in the metadata the title is the item title, a blank line
                        // and the song, for example "Station", an empty line, then "Current Song";
                        // without one it is the item title alone.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                        // Five lines: online or offline from status, then current and unique
                        // listeners, peak, maximum and bitrate, each formatted from string
                        // resources.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Empty metadata, which the asset and remote paths always pass, leaves the
                        // shoutcast section blank and hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the file's tags, and are blanked when there are
                    // none, so onPrepareDialog hides those sections.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top; only a restore from saved state
                    // brings back an old offset.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // Dialog 2 is built in onCreateDialog and filled in onPrepareDialog from the
                    // fields set above.
                    showDialog(2);
                    // Analytics tracking
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Sets the shuffle mode of the playlists, saves it and shows the given message
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Updates this playlist, the service's playlist when connected, and the "PLAYLIST_MODE"
        // preference, so getShuffleMode reads the same mode back later. A null or empty message
        // shows no toast, as with the options menu items.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // These preferences are shared by name with other audio activities, unlike getPreferences,
        // which holds this activity's list position.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Sets the repeat mode of the service and playlist, saves it and shows the given message
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Same pattern as setShuffleMode, but the service is told through setRepeatMode rather
        // than through its playlist; the value is stored as "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows a dialog requesting a new permission with the given message and listeners
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The OK listener is also the Cancel listener, so it must switch on the button id; the
        // cancel listener covers back and outside touches.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    // Updates the play and pause buttons, based on whether or not the audio service is playing a track
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist;
        // playing another list, or not playing, shows play instead. Exactly one of the two is
        // visible when both views exist.
        boolean isPlayingThisList = isPlaying && isPlaylistActive();

        // If playing, hide play button and show pause button
        if (playButton == null) {
            // Both buttons are looked up on first use and cached in the fields.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the given html is not the one that failed last
    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so a stream without a uri skips the fetch and shows
        // empty metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    // Returns true if the cached file with the given name exists
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        // False for a missing service or a null or empty name; otherwise the path from getFilePath
        // is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Shows a Toast with the given text
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // Lazy init
            if (toast == null) {
                // One Toast is kept and its text replaced, rather than creating a new Toast for
                // each message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Shows a dialog requesting permission to change system settings
    private void showWriteSettingsDialog(int soundType, int trackIndex) {
        // Stores the pending pair, then explains why the app needs to change system settings. OK
        // opens the system screen with request code 50, and onActivityResult resumes from there.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:    // Ok
                                // The result arrives in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects this app's entry in the write settings
                                // screen.
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:    // Cancel
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    // Applies the given toolbar foreground color to the applicable controls
    private void applyToolbarColor(int foregroundColor) {
        // Determine control color, from the toolbar theme if none is given
        if (foregroundColor == -1) {
            // -1 means no color was given: the toolbar theme's text color is used, and if no
            // toolbar theme resolves, controlColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = foregroundColor;
            }
        } else {
            // A given color is used as is, as when onToolbarSwatchReady passes the swatch
            // foreground.
            controlColor = foregroundColor;
        }

        // The tint starts as the control color and is replaced by ThemeUtils.getAccentColor when a
        // toolbar theme exists, with controlColor passed as its second argument.
        controlTintColor = controlColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }

        // Play button
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // These locals shadow the button fields, so the cached fields are not changed here. SRC_IN
        // recolors each icon with controlColor while keeping its shape.
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }

        // Time text field
        TextView field = (TextView) findViewById(R.id.time_current);
        if (field != null) {
            field.setTextColor(controlColor);
        }

        // Stop button
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the given track as a ringtone/notification/alarm sound using Set Ringtone Service
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Fail gracefully if the external storage is not available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: mounted external storage, a playlist, a valid item, not a live
            // stream, and, for ringtones only, a phone device. Each failure shows a long toast and
            // returns before the service is started.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure there is a Playlist defined
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure there is a selected item
        AudioItem audioItem = null;
        // An invalid index leaves the item null and shows the selected item error.
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Do not attempt to set live streams
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Do not attempt to set ringtones if this is a non-phone device
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds are still allowed on devices without telephony.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; its
        // result comes back as RINGTONE_SET or ERROR broadcasts.
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
        setIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setIntent);
    }

    // Sets time text field to given string
    private void setTimeText(String text) {
        // The view is looked up on first use; a missing view makes the call do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Returns a string corresponding to the given ringtone type
    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used by setTrackAsSound are accepted.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type throws IllegalArgumentException with the value in the message.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Sets the string for display next to the play icon
    private void setTrackTitle(String trackTitle) {
        // statusText is updated before the view check, so the saved title matches the requested
        // one even without a view.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Starts expanding the playlist from the track resources
    private void expandPlaylist() {
        // Starts a full expansion. An empty PlaylistExpander carries folder, modes and id, the
        // manager receives it as current playlist, and the intent names the four resource arrays.
        // The manager saves after expanding and answers with PLAYLIST_EXPANDED, or an ERROR whose
        // ERROR_EXPANDING status stops the animation started below.
        Intent expandIntent = new Intent("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio238118_PlaylistManager.class);
        // No tracks are added to this expander, unlike the one in onCreate; the manager gets the
        // track arrays through the intent.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio238118/radio_playlist_813003_740234_238118";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The current playlist is set before startService, so it is in place when the manager
        // handles EXPAND.
        Radio238118_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238118_track_files);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238118_track_titles);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238118_track_descriptions);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238118_track_types);
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238118_playlist.json");
        expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the refresh menu item does not exist yet, the animation is flagged to start in
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        // Play track
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // The Play event is recorded even when the service is not connected and nothing starts.
        Analytics.trackEvent("Radio", "Play", "Radio238118");
    }

    // Plays track of given index and attempts to bind to the service if it is not bound
    private void playTrackAt(int index) {
        // Update this current track
        if (playlist != null) {
            // The playlist's current index moves even when no track or service is available to
            // play it.
            playlist.setCurrentIndex(index);
        }
        // Get track to play
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The track comes from the adapter, whose data source is the playlist set by
        // refreshTrackList or onServiceConnected.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        // Without a connected service nothing more happens; onStart's bind connects it later.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Create an intent for the requested play action
            Intent startIntent = new Intent
                    (audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
            // The service is started with the play action and index, then trackTitleView is
            // cleared so refreshPlaybackUi below takes the title from the service's now playing
            // text.
            startIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Reset title view reference
            trackTitleView = null;

            // Attempt to bind to audioService if not already bound
            if (!serviceBound) {
                // If the service is not bound yet, bind now and return; onServiceConnected then
                // refreshes the controls.
                serviceBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Refresh active UI elements
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Item ids carry the track position and group ids the action (1 to 4 and 6), which
        // onContextItemSelected decodes. Nothing is added for a position outside the playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                // Track info is offered only when the position holds an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony is true on phones and when the telephony service is unavailable.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238118_activity_title);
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
        // Delegates to the shared static checker with "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings permission request
        if (requestCode == 50) {
            // 50 is the request code from showWriteSettingsDialog. With permission now granted,
            // the pending sound continues into setSoundWithPermission, which may still ask for
            // storage permission; otherwise the pending pair is dropped.
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play resumes this playlist at its current index; pause and stop go to the service
        // whatever it plays; previous and next go to the service only when it plays this playlist,
        // and otherwise move the local cursor and redraw the list.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Create an intent for the requested play action
                Intent startIntent = new Intent
                        (audioService.getPlayAction(), null, this,
                                audioService.getClass());
                // Without a playlist, index 0 is sent.
                startIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238118");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Command service to pause playback
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Command service to stop playback
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive also guarantees that audioService is not null here.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                // The local cursor moves without starting playback; the redraw shows the new
                // current row.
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // becomes SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 does not come from this list's context menu and goes to the superclass.
        // Otherwise the id is the track position and the group id the action.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) { // Show track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    track.type.isLiveStream();
                    // The item is stored so onPrepareDialog for dialog 3 knows which track to
                    // fetch info for.
                    trackInfoItem = track;
                    // Shows the progress dialog; its onPrepareDialog starts the matching metadata
                    // task.
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: //Ringtone
                // Write settings permission comes first: without it a dialog sends the user to
                // system settings and onActivityResult continues; with it, storage permission is
                // handled next.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                return true;
            case 2: //Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                return true;
            case 3: //Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                return true;
            case 4: //Share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Get the text to share
                            String shareLinkString = buildNowPlayingText(track);
                            // An empty share text falls back to listening_to with the app name.
                            if (shareLinkString.length() == 0) {
                                shareLinkString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            // A plain text ACTION_SEND intent lets the system offer apps that
                            // accept text.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLinkString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 11: //Download and play file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded; others
                    // reach the return true below with no effect.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Get a unique request code
                        int requestCode = RequestCodes.next();

                        // Create an intent to play the track after downloading
                        String trackTitle = track.title;
                        // A PLAY intent for the audio service, to be run after the download,
                        // carrying the index, player type, playlist id, manager prefix and title.
                        Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio238118_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", trackTitle);
                        }
                        // Intent that can be sent to the Playlist Manager to get the latest playlist
                        Intent loadIntent = Radio238118_PlaylistManager.createLoadIntent(this, "Radio238118_playlist.json");
                        // A second PendingIntent, with its own request code, wraps the manager's
                        // load intent for the saved playlist file.
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A fresh request code from RequestCodes.next() keeps this PendingIntent
                        // apart from earlier ones, since PendingIntents with the same request code
                        // and matching intents are shared.
                        PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (play == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Download the file
                        if (audioCacheService != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY and the play
                            // PendingIntent.
                            audioCacheService.startDownload(track.uri, false, true, play);
                        } else {
                            Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", play);
                            startService(downloadIntent);
                        }
                        // break leaves the switch, so the Play analytics event below is recorded.
                        break;
                    }
                }
                return true;
            case 12: //Cache file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Cache only: the bound service downloads directly, or else a DOWNLOAD
                            // intent with AUTOPLAY false is sent.
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13: //Cancel download
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Both 14 and 15 play the track and leave the switch, reaching the analytics
                // event.
                playTrackAt(index);
                break;
            case 16: //Pause
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17: //Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18: //Remove progress
                if (audioService != null && playlist != null) {
                    // Resetting saved progress to 0 stops playback first when the row is the
                    // current track; the list is redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // setProgress2 needs the cache service; without it, and without a current
                        // track, nothing changes.
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // Refresh view
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: //Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // The bound service deletes directly; otherwise a DELETE intent is
                            // sent to the cache service.
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by group 11 after a download request and by groups 14 and 15.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238118");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The control bar stub is inflated before the buttons are looked up, the list is set up
        // before a playlist can be shown, and saved state is read before choosing how the playlist
        // is obtained.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238118_activity_title);

        // Inflate media controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the radio_controls layout; a null inflation hides the stub.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root view.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // All three buttons share this activity's onClick, which dispatches on view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView its own size does not change with adapter
        // contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name's resource id
        if (appNameResId == -1) {
            // Resolved only once, while it is still -1.
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        // Get data from savedInstanceState
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true if the dialog was showing or a lookup was in progress;
            // it changes the age passed to loadPlaylist below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
                // A restored title goes back into the view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get intent values for auto play
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" names a track to play once connected; "fromNotification" suppresses
            // playing the first track. A fresh launch not from a notification sets
            // autoPlayOnStart, while a recreation never does.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Automatically play first track if activity was launched fresh and is not from notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Unless the manager is loading or expanding, an expandable list is loaded from the saved file
        // asynchronously. A non-expandable one is built right here and shown at once.
        if (!Radio238118_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or an in-place build starts only while the manager is neither loading nor
            // expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238118_track_types,
                    R.array.Radio238118_track_files);
            if (playlistExpandable) {
                // The refresh action is shown for expandable lists. loadPlaylist is given one day
                // as maximum age, or 0 when track info is showing or pending.
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the track resources
                PlaylistExpander expander = new PlaylistExpander(this);
                // Same folder as expandPlaylist; onPrepareDialog prefixes asset paths with
                // playlist.folder.
                expander.folder = "Radio238118/radio_playlist_813003_740234_238118";
                PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio238118_track_files,
                        R.array.Radio238118_track_titles,
                        R.array.Radio238118_track_descriptions,
                        R.array.Radio238118_track_types);
                filledExpander.expandMode = ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.id = getClass().getName();
                // Built synchronously. audioService is still null in onCreate, since binding
                // happens in onStart, so refreshTrackList only sets the adapter and scroll
                // position here.
                playlist = filledExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start; a
            // recreated activity keeps the flags restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio238118_track_types, R.array.Radio238118_track_files);
            }

            // If service is running, display refresh progress
            if (Radio238118_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the refresh animation, started once the menu
                // item exists.
                startRefreshAnimation();
            }
        }

        //Set volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Load Ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //Detect screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog, whose inflated view is kept for
        // onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate progress dialog
        // shown while metadata is fetched.
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so a later save
                                // stores ShowingTrackInfo as false.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears the
                        // item; removeDialog discards the dialog so the next showDialog(3) builds
                        // a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is kept only when shareActionVisible, and the refresh item only when
        // needRefreshAction.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share icon if available
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Display refresh icon if needed
        if (needRefreshAction) {
            // The refresh item is kept for startRefreshAnimation; an animation requested earlier
            // starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the item, startRefreshAnimation can only set the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled, the item and service references dropped, and the blinker
        // stopped before the superclass call.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    //Called when the user selects an item from the Action Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true; the others also go to the superclass. Repeat items
        // count as handled only with a playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position and re-run the expander
                saveListPosition();
                // The list position is saved first, so refreshTrackList can scroll back when the
                // expanded list arrives.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238118");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // If the media is playing or paused, use the current track
                String shareURL = "";
                // While the service is active, its now playing text and the current item's
                // shareable uri are joined with a space; the no_track text is not shared.
                // Otherwise the playlist's current item is described by buildNowPlayingText.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareURL = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareURL.length() > 0) {
                            shareURL = shareURL + " ";
                        }
                        shareURL = shareURL + currentItem.uri;
                    }
                // otherwise, share the listing
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareURL = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Both paths can give "", and the app name is used instead.
                if (shareURL.length() == 0) {
                    shareURL = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                startActivity(sendIntent);
                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Command service to stop playback
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();

        // The list position was saved just above. The flag is cleared here and set again by
        // onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    // Prepares the dialogs for showing by setting their content
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialogs each time they are shown. For dialog 2, the artist, album, year, shoutcast
        // and description sections each have a heading, a line view and a text view, all shown
        // when the text is non-empty and all hidden otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track info
            // Nothing is filled when the dialog is not meant to show or its view was not created.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title shows the track_has_no_title text.
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set artist
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Set album
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Set year
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Set shoutcast info
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Set description
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Show at old scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text just set has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // Getting track info
            // For dialog 3 the task depends on the item: a live stream fetches stream metadata, an
            // asset reads tags from the app's assets, anything else reads tags from its uri. Each
            // path ends in showTrackInfo.
            final AudioItem track = trackInfoItem;
            if (track == null) {
                if (handler != null) {
                    // With no item, the progress dialog is removed on a later pass of the handler
                    // rather than during this prepare call.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Track info for live streams
            if (track.type.isLiveStream()) {
                // A stream whose uri failed last time, or that has no uri, goes straight to
                // showTrackInfo with empty metadata; otherwise a StreamInfoTask fetches metadata,
                // and its listener records a failure in lastBadHtml.
                if (isNewHtml(track.uri)) {
                    trackInfoItem = track;
                    // Get metadata in separate thread
                    StreamInfoTask.MetadataListener listener = new StreamInfoTask.MetadataListener() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            // A failed fetch arrives as TrackMetadata.empty().
                            if (metadata == TrackMetadata.empty()) {
                                lastBadHtml = track.uri;
                            }
                            showTrackInfo(track, metadata, null);
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(track.uri);
                    return;
                }
                // Station failed last time, do not attempt again
                showTrackInfo(track, TrackMetadata.empty(), null);
                return;
            }

            // Assets and remote files share one callback that passes the tags as TrackInfo
            // together with empty stream metadata.
            trackInfoItem = track;
            MetadataCallback listener = new MetadataCallback() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    showTrackInfo(track, TrackMetadata.empty(), trackInfo);
                }
            };

            // Track info for local asset
            if (track.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;

                // Open the asset, it is closed in the task
                try {
                    String trackUrl = track.uri;
                    String playlistFolder = playlist.folder;
                    // Asset paths are relative to the playlist folder: folder "F" and uri "t.mp3"
                    // open "F/t.mp3"; a null or empty folder opens the uri alone.
                    String filePath = playlistFolder != null && !"".equals(playlistFolder) ?
                            playlistFolder + "/" + trackUrl : trackUrl;
                    task.execute(getAssets().openFd(filePath));
                    return;
                } catch (IOException e) {
                    // A missing asset clears the task state and shows the dialog with title and
                    // description only.
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(track, TrackMetadata.empty(), null);
                            }
                        });
                    }
                    return;
                }
            }

            // Track info for remote files
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            // Remote tracks are read from their uri in the background.
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Handles the result of the file saving permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission. A denied or empty
        // result sets nothing, and the pending pair is cleared in every case, including other
        // codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check status of playlist refresh
        if (playlistExpandable) {
            // Only expandable playlists are checked. EXPANDED re-runs the expansion; SAVED loads
            // the saved file if it is less than a day old. AdManager.refresh runs first in both
            // cases.
            AdManager.refresh();

            PlaylistStatus status = Radio238118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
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
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything needed to rebuild the track info dialog, the refresh state and the title goes
        // into the bundle; onCreate reads the same keys.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            // Only a lookup in progress stores its item, so onCreate finds null otherwise.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is open; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each step is guarded, so a second onStart without onStop binds and registers nothing
        // twice.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Do not attempt to bind if service is already bound or has a pending bind request
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested is set before binding, so another onStart or playTrackAt does
            // not bind again before the connection arrives.
            serviceBindRequested = true;

            Intent serviceIntent = new Intent
                    ("com.jaldelix.bestradioapp.audio.action.START",
                    null, this, AudioService.class);
            // The start intent names player type 3, as the play intents elsewhere in this activity
            // do.
            serviceIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service beside audioService; onStop unbinds it
        if (!cacheBound) {
            // bindService's result becomes the flag, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register the local audioServiceReceiver
        if (audioServiceReceiver == null) {
            // Service events handled by AudioServiceReceiver, delivered only through the local
            // broadcast manager.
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

        // Register the local setRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the local playlistReceiver
        if (playlistReceiver == null) {
            // The manager's load, save, expand and error results, with actions specific to this
            // activity's manager class.
            IntentFilter filter = new IntentFilter
                    ("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update button states and set play time text
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
        // stops the progress updater and refresh animation.
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio238118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audioService
        if (serviceBound || serviceBindRequested) {
            // A bind that was only requested is unbound too, and both flags reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind from the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister the local receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            // Pending progress updates posted on the time view are removed.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached view references are dropped and looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Applies the given toolbar and foreground color to the media controls
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarForegroundColor) {
        // -1 means no toolbar color: the control bar background changes only for a real color, and
        // the foreground, possibly -1, goes to applyToolbarColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarForegroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main; the music_controls, recycler and contentAdLayout lookups in
        // onCreate rely on this layout.
        setContentView(R.layout.audio_main);
    }

    // Sets the adapter using the playlist as the data source
    private void refreshTrackList() {
        // Installs the playlist in the list, scrolls to the saved position, then plays the
        // requested or first track if the service is connected. autoPlayOnStart is cleared once
        // both a playlist and a service were present.
        if (recyclerView == null) {
            return;
        }
        // Specify an adapter if it has not been created yet
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238118));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Recall the last saved list position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by saveListPosition; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play the requested or first track now that the playlist is loaded
        if (playlist != null && audioService != null) {
            // Launched with AutoPlayTrack 4 while the service is stopped, track 4 plays; if the
            // service is playing, nothing plays and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // Play the selected track if stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    // Nothing to do when no first-track autoplay is wanted.
                    return;
                }
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // Play the first track if stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // Returns preferences shared by the audio activities
    private SharedPreferences getActivityPreferences() {
        // Preferences opened by this fixed name, holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
    }

    // Returns this activity's repeat mode
    private RepeatMode getRepeatMode() {
        // Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    // Returns this activity's shuffle mode
    private ShuffleMode getShuffleMode() {
        // Sources in order: the stored preference, then this playlist's mode, then the service's,
        // then SEQUENTIAL.
        String saved = getActivityPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = saved != null ? ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Saves current list position to SharedPreferences
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, when no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state and current index are saved with it when a playlist
                        // exists.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Returns true if this playlist is the one used by the audio service
    private boolean isPlaylistActive() {
        // True only when the service is connected, a playlist exists and the service's playlist
        // isSameAs it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns true if the app may change system settings, always true before SDK 23
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Returns true if the device is a phone, or if the telephony service is not available
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules out ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh menu item animation, or marks it to start once the item is available
    private void startRefreshAnimation() {
        boolean startLater;
        // Without the menu item yet, the request is remembered for onCreateOptionsMenu; with it,
        // the refresh_progress layout replaces the icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    // Stops the refresh menu item animation
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the action view restores the icon, and the pending flag is dropped too.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Syncs the play buttons, track title and time text with the audio service
    private void refreshPlaybackUi() {
        // Nothing changes while the service is missing or on another playlist.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is set only when no title view is cached, which playTrackAt and onStop
                // arrange by clearing the reference.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the time is not known yet and shows "0:00"; other
                // positions go through TimeFormatter.format.
                int position = audioService.getPosition();
                // If time is not ready yet, display 0:00
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Update time view while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single update chain on the time view when
                    // this method runs repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Button visibility follows isPlaying, whether or not the service is active.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Saves the playlist through the Playlist Manager
    private void savePlaylist() {
        // The playlist reaches the manager through setCurrentPlaylist, not the intent; the intent
        // names the file, and the manager answers with PLAYLIST_SAVED or ERROR.
        Intent saveIntent = new Intent
                ("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.action.SAVE",
                        null, this, Radio238118_PlaylistManager.class);
        saveIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238118_playlist.json");
        Radio238118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same list
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service. A service with no playlist
        // just takes it. Otherwise the service's state is copied and its current track located in
        // the new list, unless the service plays an unrelated list, in which case nothing is
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service list is not isEqualTo this activity's playlist but isSameAs the
                // new one, the current index is carried over.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the currently playing track in the new list
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    // The service list's own current index is kept only if its item matches what
                    // the service is playing; otherwise the playing item is searched in the new
                    // list, first as an item, then by uri.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Apply the current state
                newPlaylist.playbackState = audioService.getState();
            }
            // The equal, remapped and no-playlist cases all reach this hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs every second while the service plays, reposting on the seek bar when one is cached and
     * on the time view otherwise. It stops reposting once the service is not playing and does
     * nothing when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update track position
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 goes to the seek bar unchanged, while the time text shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update again in 1 second
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, with timeTextVisible holding
     * the state for the next tick. Starting from false, the first tick hides the text and sets the
     * flag true, the second shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the time text visibility
            if (timeCurrentView != null) {
                if (timeTextVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // Stops blinking and shows the time text
    private void stopBlinking() {
        // The text is made visible after stopping, since a tick may have left it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Syncs the cache states of the playlist items with the cache and the audio service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Checks this playlist's items against the cache on a background thread and returns
         * whether any cache state changed; onPostExecute then redraws the list. activity is set
         * before execute, and each loop checks isCancelled so onStop's cancel ends it early.
         */
        Radio238118 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The activity's fields are read once here; replacing them later does not affect this
            // run.
            Playlist list = activity.playlist;
            boolean playlistChanged = false;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (list != null && cacheService != null) {
                // Queued downloads start only when downloads are allowed.
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // With a service, stale playing states are corrected and the current item's
                    // state reported; without one, only cached files are verified.
                    boolean isPlaylistPlaying = list.isSameAs(audioService.getPlaylist());
                    // Use empty AudioItem if playlist is not playing because there is no current item
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    // The count is taken once, and the loop ends early on cancellation.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A pinned entry whose file is missing loses its flag.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the downloaded file still exists
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        // A downloaded entry gets its flag when the file is
                                        // present and falls back to NONE when it is gone; both
                                        // count as a change.
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                // An item left PLAYING or STREAMING while the service plays
                                // another item, or another playlist, becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only if downloads are allowed now
                                // and the item is downloadable and not a live stream.
                                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // Not what the audio service is playing
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Report the currently playing state
                            if (isPlaylistPlaying && isCurrentItem) {
                                // The current item is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped service changes nothing here.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file checks run: pinned entries whose file exists,
                    // and unpinned entries not DOWNLOADED, are skipped unchanged.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every tracked entry that was not skipped counts as a change.
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for the raw AsyncTask; onPostExecute casts it back.
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped after cancellation or when the recycler view is gone.
            Boolean playlistChanged = (Boolean) result;
            // If the playlist changed, refresh the UI
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Receives messages from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles audio service broadcasts for this playlist only. STATE_CHANGED updates buttons,
         * title, time and blinking, then redraws the list; POSITION_CHANGED updates the time;
         * NOW_PLAYING_TEXT_CHANGED the title; ERROR puts its message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            // A player state change occurred
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                switch (PlaybackState.valueOf(playerStateStr)) {
                    // Preparing shows the pause button and resets the time so the new track starts
                    // from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets seek bar, time and buttons. The title is cleared unless it
                    // already shows no_track: "Song" becomes "", while no_track stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // Clear the title unless it already shows no track
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the one-second progress updater.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the time still and makes it blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A player position change occurred
            if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                // Without a seek bar only the time text moves; a missing position counts as 0.
                int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // The now playing text changed
            if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A new text arriving while stopped with a title is
                // blanked: stopped with title "Song" and new text "Next" gives "".
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    info = "";
                }
                setTrackTitle(info);
                return;
            }
            // A player error message was broadcast
            if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives messages from cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives messages from Set Ringtone Service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives messages from Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. LOADED and EXPANDED install the manager's current playlist with
         * the stored repeat and shuffle modes; NOT_LOADED starts an expansion; an ERROR with
         * ERROR_EXPANDING status stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update playlist once it is loaded by the manager
            if ("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // list shown until now: true when the service has no playlist or its playlist
                // isSameAs that one.
                boolean autoAdvancing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Preserve current shuffle and repeat preferences
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist sourcePlaylist = Radio238118_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the new list here unless it plays an unrelated one; the
                    // autoAdvancing step below hands it over again.
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    // A loaded list is saved again; the EXPANDED path skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (autoAdvancing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track on the new list starts blinking again.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // If not loaded, expand it
            if ("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is expanded from the resource arrays.
                expandPlaylist();
                return;
            }
            // Update playlist once it is expanded by the manager
            if ("com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoAdvancing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Preserve current shuffle and repeat preferences
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist sourcePlaylist = Radio238118_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    if (autoAdvancing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
                return;
            }
            if (!"com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldelix.bestradioapp.Radio238118.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status to determine when to clear progress indicator
                String managerStatus = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (managerStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, while save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(managerStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
