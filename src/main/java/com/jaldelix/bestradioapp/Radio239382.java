/*
 * Runs a station list screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * controls playback through a bound AudioService by sending it intents that carry an action and a
 * track index. onCreate either builds the playlist directly from resource arrays or asks
 * Radio239382_PlaylistManager to load or expand it. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the playlist in and hands it to the service. onStart binds
 * the audio and cache services and registers three local receivers, and onStop undoes all of it,
 * so each visible period starts from fresh bindings. Playback state flows back through
 * AudioServiceReceiver and a one-second polling runnable, and context menu actions set sounds
 * after permission steps, share a track, manage its cached download, or fetch its info into two
 * managed dialogs.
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

public class Radio239382 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Background of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady; zero
     * until a swatch other than -1 arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTitleText. It is saved in the instance state and restored in
     * onCreate, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy. It stays null until the first
     * connection, so uses check it first or go through isPlaylistActive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reference from the binder. It is checked for null before use, and
     * CacheSyncTask reads it from its background thread.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One sync pass is started per cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, onCreate restores it, and new info resets it to 0 so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text shown by dialog 2. fillTrackInfo
     * writes them, the instance state carries them across recreation, and onPrepareDialog hides
     * any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. A non-null value is saved in the instance
     * state, and onCreate then treats info as pending, which makes the playlist load pass a max
     * age of 0.
     */
    AudioItem infoItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and the
     * completion paths set it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by isNewInfoUrl; when they match, a live stream's info is shown
     * from empty metadata without starting a fetch. It is kept in the instance state, and volatile
     * makes a write from another thread visible to the main thread.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. The
     * playlist is then loaded or expanded through the manager, onRestart checks the manager's
     * status, and onStop saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot request to play track 0. onCreate sets it only for a fresh start not opened from
     * the notification, and the service connection or updateList clears it once it has been
     * considered.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the inflated menu. It is null when the menu is not built yet or has no
     * refresh action; startRefreshProgress and stopRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu starts it
     * later; it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen lists. It may be replaced by the service's own instance when both
     * are the same list, or by a freshly loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;
    private AsyncInfoTask trackInfoTask;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it with AppUtils.getDefaultIndex; it is used when share text
     * falls back to the app name.
     */
    int appNameResId = -1;
    /**
     * Request code 1, 2 or 3 of a sound action waiting on a permission, and the row it applies to;
     * -1 in both means nothing is pending. They outlive the permission dialog and the
     * write-settings screen so the action can resume afterwards.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created by the first showToast and then reused, so a quick series of messages updates one
     * toast.
     */
    private Toast toast = null;
    /**
     * Initial control tint, kept until applyTheme replaces it from the toolbar theme or swatch.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives. onStart checks both so it does not bind twice, and onStop unbinds when
     * either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = false;
    private boolean showShareAction = false;
    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posts run on the main thread's looper; it moves fetch results
     * onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayFirstTrack and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen's playlist with the one the service already holds, then runs any
     * pending auto-play. For example, when the service is still playing this list from an earlier
     * visit, the service's instance is adopted so its current index and state are kept rather than
     * restarted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The value read from the binder can be null, so each following step checks
            // audioService before use.
            Radio239382.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio239382.this.audioServiceBound = true;
            // Runs first so the title, time and play/pause buttons show the service's state before
            // any playlist change.
            Radio239382.this.updateNowPlaying();
            // A paused service on this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if (Radio239382.this.audioService != null && Radio239382.this.isPlaylistActive()
                    && Radio239382.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio239382.this.startBlinking();
            }
            if (Radio239382.this.playlist != null && Radio239382.this.audioService != null) {
                Playlist servicePlaylist = Radio239382.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces it, and the adapter
                // is pointed at it so rows show the service's current item. A missing or empty
                // service playlist receives this one instead. A different, non-empty playlist is
                // left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio239382.this.playlist.isSameAs(servicePlaylist)) {
                        Radio239382.this.playlist = servicePlaylist;
                        Radio239382.this.audioService.playerType = 3;
                        Radio239382.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio239382.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio239382.this.audioService.setPlaylist(Radio239382.this.playlist);
                    Radio239382.this.audioService.playerType = 3;
                    Radio239382.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over first-track auto-play, and
                // both requests are cleared so a later reconnection does not start playback again.
                if (Radio239382.this.autoPlayTrack >= 0) {
                    Radio239382.this.playTrack(Radio239382.this.autoPlayTrack);
                    Radio239382.this.autoPlayTrack = -1;
                    Radio239382.this.autoPlayFirstTrack = false;
                    return;
                }
                if (Radio239382.this.autoPlayFirstTrack) {
                    // Track 0 starts only when the service is stopped or paused on a different
                    // list; a pause on this same list is left as it is.
                    final boolean same = Radio239382.this.playlist.isSameAs(Radio239382.this.audioService.getPlaylist());
                    if (Radio239382.this.audioService.isStopped() || (Radio239382.this.audioService.isPaused() && !same)) {
                        Radio239382.this.playTrack(0);
                    }
                    Radio239382.this.autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio239382.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Each connection loads the cache data and starts a new sync pass, so item states in
            // the list match the files on disk after every start.
            Radio239382.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio239382.this.cacheServiceBound = true;
            Radio239382.this.audioCacheService.switchFile("audio_cache.dat");
            Radio239382.this.audioCacheService.loadFile("Radio239382_cache.dat");
            Radio239382.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this field on its
            // background thread, so it is set before execute.
            Radio239382.this.cacheSyncTask.radio = Radio239382.this;
            Radio239382.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio239382.this.cacheServiceBound = false;
            Radio239382.this.trackInfoTask = null;
        }
    };

    // Toggles the elapsed time text while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The null check covers ticks that come before setTimeText has looked up the time
            // view; stopBlinking restores visibility when blinking ends.
            if (Radio239382.this.timeText != null) {
                Radio239382.this.timeText.setVisibility(Radio239382.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Radio239382.this.timeVisible = !Radio239382.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. The runnable reposts itself only
     * when isPlaying is true, so a pause or stop ends the loop, and updateNowPlaying removes a
     * pending post before posting again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio239382.this.audioService != null) {
                if (Radio239382.this.seekBar != null) {
                    int position = Radio239382.this.audioService.getPosition();
                    // A position of -1 means none and shows "0:00"; the seek bar receives the raw
                    // value in both cases.
                    if (position != -1) {
                        Radio239382.this.seekBar.setProgress(position);
                        Radio239382.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio239382.this.seekBar.setProgress(position);
                        Radio239382.this.setTimeText("0:00");
                    }
                    if (Radio239382.this.audioService.isPlaying()) {
                        Radio239382.this.seekBar.postDelayed(Radio239382.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text changes; setTimeText has already looked up
                // timeText, and the repost goes through that view.
                int position = Radio239382.this.audioService.getPosition();
                if (position != -1) {
                    Radio239382.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio239382.this.setTimeText("0:00");
                }
                if (Radio239382.this.audioService.isPlaying()) {
                    Radio239382.this.timeText.postDelayed(Radio239382.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share message from the item's tags. With title "Song", artist "A" and year "1999"
     * it gives "Song (A, 1999)". A shareable URI is appended after a space. Without a title the
     * URI alone is used. With neither, the message is empty.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Present tags follow the title inside parentheses in the order artist, album,
                // year, joined by ", ". With artist empty, album "Live" and year "2001", "Song"
                // becomes "Song (Live, 2001)"; with only a year it becomes "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String tagged = title + " (";
                    if (hasArtist) {
                        tagged = tagged + artist;
                        if (hasAlbum) {
                            tagged = tagged + ", " + album;
                        }
                        if (hasYear) {
                            tagged = tagged + ", " + year;
                        }
                    } else if (hasAlbum) {
                        tagged = tagged + album;
                        if (hasYear) {
                            tagged = tagged + ", " + year;
                        }
                    } else if (hasYear) {
                        tagged = tagged + year;
                    }
                    title = tagged + ")";
                }
                // The title is non-empty on this path, so the separating space is always added,
                // giving for example "Song (Live, 2001) " followed by the uri.
                if (audioItem.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string; an empty string tells callers to fall
        // back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for the ringtone, notification and alarm actions once write-settings access is
     * settled. It records the request code and row first, because the permission result and the
     * rationale dialog only come back later. Without storage permission it asks for it using the
     * same request code, so onRequestPermissionsResult can pick the ringtone type; with the
     * permission held it starts the action at once and clears the pending pair.
     */
    private void setAsSoundWithPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits on the dialog's OK; otherwise the system
            // request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button, or cancelling, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio239382.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Radio239382.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio239382.this.pendingPermissionRequest = -1;
                                Radio239382.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio239382.this.pendingPermissionRequest = -1;
                        Radio239382.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes 1-3 map to the ringtone types 1, 2 and 4.
        switch (requestCode) {
            case 1:
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given max age.
     * The answer comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which triggers refreshPlaylist to rebuild it from resources. onCreate passes one day
     * (86,400,000 ms), or 0 while track info is shown or pending.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.action.LOAD", null, this, Radio239382_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239382_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called when an info fetch completes. The in-progress fields are cleared at once, before the
     * post, so the progress dialog's cancel and onSaveInstanceState no longer see a fetch; the
     * dialog work is posted to the main thread because it touches views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata md) {
        this.infoTask = null;
        this.infoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3 so the next request creates it
                    // again; dialog 2 is shown only after its fields are filled and the scroll
                    // reset, since onPrepareDialog reads them.
                    Radio239382.this.removeDialog(3);
                    Radio239382.this.fillTrackInfo(item, md);
                    Radio239382.this.trackInfoScrollY = 0;
                    Radio239382.this.showingTrackInfo = true;
                    Radio239382.this.showDialog(2);
                    // The event label records whether the uri differs from lastBad7Html.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            Radio239382.this.isNewInfoUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the fetch in progress: the progress dialog's cancel then finds no task to cancel.
     */
    void clearTrackInfoInProgress() {
        this.infoTask = null;
    }

    /**
     * New info is shown from the top. onPrepareDialog(2) puts the fields into the views.
     */
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the item whose info was pending, so a saved state no longer asks for it again.
     */
    void removeTrackInfoCleanupPending() {
        this.infoItem = null;
    }

    /**
     * Applies the shuffle mode to both this screen's playlist and the service's, which can be
     * separate objects, then persists it under PLAYLIST_MODE, the first place getPlaylistMode
     * looks. commit writes synchronously. The menu passes null as the message, so only the shuffle
     * indicator shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if (playbackPrefs != null) {
            final SharedPreferences.Editor edit = playbackPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service gets it through
     * setRepeatMode, this playlist's field is set, and REPEAT_MODE is persisted for getRepeatMode.
     * onClick passes toast text; the menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if (playbackPrefs != null) {
            final SharedPreferences.Editor edit = playbackPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * TrackMetadata.empty() is compared by identity and means there is no stream metadata. The
     * title then gets the stream title after a blank line. The stream block lists, one per line,
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata md) {
        String shoutcastInfo;
        if (md != null && md != TrackMetadata.empty()) {
            // On Android the separator is "\n", so a title "Station" with song "Tune" becomes
            // "Station\n\nTune", and without a song title the item title is used alone.
            final String property = System.getProperty("line.separator");
            if (md.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + md.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A status of 0 selects the offline text and any other value the online text.
            shoutcastInfo = this.getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + property + this.getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners)
                    + property + this.getString(R.string.metadata_peak_listeners, md.peakListeners)
                    + property + this.getString(R.string.metadata_max_listeners, md.maxListeners)
                    + property + this.getString(R.string.metadata_bitrate, md.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item, whatever the metadata holds.
        this.trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by back or a touch outside.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this screen's playlist and play otherwise, so
     * exactly one of the two is visible. Buttons not found earlier are looked up again on each
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks that the path the
     * cache service gives for the name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri gives false, which both
     * the analytics label and the live-stream fetch treat as not new.
     */
    private boolean isNewInfoUrl(String s) {
        return s != null && !s.equals(this.lastBad7Html);
    }

    /**
     * Used when the app may not write system settings. It records the pending request, and OK
     * opens the system screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings again and resumes through setAsSoundWithPermission, which still handles
     * storage permission. Cancel, the negative button or back clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                        Radio239382.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio239382.this.pendingPermissionRequest = -1;
                        Radio239382.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio239382.this.pendingPermissionRequest = -1;
                Radio239382.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // A service playlist equal to the current one needs no index recovery. Otherwise
                // the new list is handed over only when it isSameAs the service's list, so a
                // different list the service plays is left alone.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, with the service on index 4 but its
                    // item now at index 2 of the reloaded list, the search gives 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show it. When the
                // service had no playlist, the new one is handed over without these steps.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                // The text is set before every show.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the text color from the toolbar theme; if that theme attribute does
     * not resolve, controlColor keeps its previous value. Any other color is used as given. The
     * secondary color is the theme's accent, computed with controlColor passed along, and only the
     * play, pause, stop, title and time views are tinted.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist present, a valid index,
     * not a live stream, and telephony for type 1 (ringtone). Each failure shows a long toast and
     * starts nothing.
     */
    private void startSetRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(final String text) {
        if (this.timeText == null) {
            this.timeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(text);
        }
    }

    /**
     * Selects the row first so the playlist handed to the service carries that index. Nothing
     * happens unless the adapter has an item at the index and the service is known. The play
     * intent goes through startService, so the service receives the command before any bind made
     * below.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateNowPlaying sets the title only while trackTitleText is null, so dropping the
            // cached view makes the next update show the new track's text.
            this.trackTitleText = null;
            // When not yet bound, the same intent is used to bind and the connection calls
            // updateNowPlaying itself; otherwise it is called here.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * The text is kept in statusText, which is saved across recreation and compared against the
     * no_track string.
     */
    private void setTitleText(final String s) {
        this.statusText = s;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(s);
        }
    }

    /**
     * Maps the ringtone type to its display name for toasts; types other than alarm, ringtone and
     * notification throw IllegalArgumentException. The request codes used in this class give only
     * those three.
     */
    private String ringtoneTypeName(final int type) {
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
        return this.getString(resId);
    }

    /**
     * Lower-cases "Radio" to give "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager is first given a playlist with no tracks. Its id is this class name, so isSameAs
     * matches the old one. The manager then fills it from the resource arrays and saves it. The
     * spinner started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio239382_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio239382/radio_playlist_813003_740234_239382";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The expander's playlist is passed through the manager's static current-playlist slot,
        // the same slot the receiver reads after PLAYLIST_EXPANDED.
        Radio239382_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio239382_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio239382_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio239382_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio239382_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239382_playlist.json");
        // Saving after expansion lets a later start load the JSON instead of expanding again.
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls to
     * the first visible row saved by savePlaybackState, then runs any one-shot auto-play. From
     * onCreate the service is usually not bound yet, so the auto-play is left for the service
     * connection.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio239382));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // As in the service connection, the requested track plays only when the service is
            // stopped or paused on another list, and both requests are cleared afterwards.
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes, separate from getPreferences, which is per activity and
     * holds the list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        return this.getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks first at the saved PLAYLIST_MODE, then at this playlist's mode, then the service's,
     * and falls back to SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if (playbackPrefs != null) {
            final String savedMode = playbackPrefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is saved; a saved name must match a RepeatMode constant or
     * valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(this.getPlaybackPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, along with
     * the playlist's state and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's playlist isSameAs the one the service holds. The receiver,
     * button states and prev/next routing use it so another playlist's playback does not change
     * this screen.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Forces the time text visible, since blinking may have stopped on a hidden phase; it does
     * nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.timeText != null) {
            this.blinkController.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From Android 6.0 (M) writing system settings needs the user's grant; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; a phone type of 0, PHONE_TYPE_NONE, means no
     * telephony, which keeps the ringtone entry out of the context menu and blocks setting a
     * ringtone.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * If the menu is not built yet, the request is stored and onCreateOptionsMenu starts the
     * spinner when it finds the refresh item.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Used on Stopped; resets the seek bar to 0 and the time to "0:00", looking the seek bar up
     * again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not start a spinner for a
     * finished refresh.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this screen's
     * playlist. The one-second poll is restarted only while playing, with any pending post removed
     * first.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleText == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.removeCallbacks(this.progressUpdater);
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes through the manager's static slot, and the SAVE intent names the JSON file
     * to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.action.SAVE", null, this, Radio239382_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239382_playlist.json");
        Radio239382_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio239382");
    }

    /**
     * The group id carries the action and the item id carries the row index, which
     * onContextItemSelected reads back. Group 6 is track info, 1 to 3 the sound types and 4
     * sharing; the ringtone entry also needs telephony. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && this.isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShareTrack) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio239382_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If access is now granted and a request
     * is pending, it resumes through setAsSoundWithPermission, which still checks storage
     * permission; if access is still missing, the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the controls bar and the indicators. Play hands this playlist to the service and
     * starts it at the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service only while it plays this list; otherwise they move the selection locally and redraw
     * the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio239382");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // each.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row index, as set in
     * onCreateContextMenu; an item id of -1 goes to the superclass. The sound actions settle
     * write-settings access before storage permission, and group 6 only stores the item and shows
     * dialog 3, whose preparation starts the fetch. A sound group whose flag is off still returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean handled = false;
                contextMenu:
                switch (groupId) {
                    case 1:
                        if (this.canSetRingtone) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.canSetNotificationSound) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.canSetAlarmSound) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.canShareTrack) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String shareText = this.getShareText(item);
                                    // An item whose share text is empty is shared as listening to
                                    // the app's name.
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // The failures above show a toast and leave intent null, so nothing
                            // starts and the method still returns true.
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Groups 11 to 19 act on the row's cached download and playback. An
                        // unmatched group goes to the superclass; a labelled break leaves without
                        // analytics, while a plain break, from the download-and-play or play
                        // cases, reaches the Play analytics event below.
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    // Only downloadable items that are not live streams can be
                                    // cached.
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // The play intent is wrapped in a PendingIntent so the
                                        // cache service can start playback of this row after the
                                        // download; it also carries a pending load intent for the
                                        // saved JSON. Both PendingIntents take request codes from
                                        // RequestCodes.next.
                                        final int requestId = RequestCodes.next();
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                                        if (this.playlist != null) {
                                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", this.playlist.id);
                                        }
                                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio239382_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio239382_PlaylistManager.createLoadIntent(this, "Radio239382_playlist.json");
                                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (service != null) {
                                            // With the cache service bound the download starts
                                            // directly; otherwise a DOWNLOAD intent carries the
                                            // uri and the autoplay extras.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(item.uri, false, true, service);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Without a PendingIntent the error toast shows and
                                        // nothing is downloaded.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break contextMenu;
                            // Group 12 downloads without playing, directly through the bound
                            // service or through a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(item.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            case 13:
                                // Cancelling needs the bound cache service; without it the
                                // labelled break returns true with nothing done.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop, groups 16 and 17, act only when the row is the
                                // current item of the list the service is playing.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break contextMenu;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break contextMenu;
                            case 18:
                                // Group 18 stops playback when the row is the one playing and
                                // resets its cached progress to 0; for any other row only the
                                // progress is reset. The list is redrawn when either happened and
                                // an adapter exists.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break contextMenu;
                            case 19:
                                // Group 19 deletes the cached file through the bound service or a
                                // DELETE intent.
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio239382");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    // onPrepareDialog(3) reads infoItem, so it is set before showDialog.
                    this.infoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons and list, restore
     * saved state, decide auto-play, then obtain the playlist. The restored fields must be in
     * place before the playlist step, because pending track info changes the load age and restored
     * expandability is kept while the manager is busy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio239382_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls stub is filled with the radio layout; when inflation gives no view the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        // setHasFixedSize tells the RecyclerView its size does not depend on the adapter's
        // contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        if (bundle != null) {
            // Track info counts as pending if dialog 2 was showing or a fetch for dialog 3 was in
            // progress.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

            this.lastBad7Html = bundle.getString("LastBad7Html");

            this.infoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.infoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            this.statusText = bundle.getString("StatusText");
            // A restored status text goes straight back into the title view.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch not opened from the notification auto-plays track 0; a recreation or
        // a tap on the notification keeps what the service is doing.
        this.autoPlayFirstTrack = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON with a
        // one-day max age, or 0 while track info is shown or pending, and a fixed playlist is
        // built here from the resource arrays with the saved modes. When the manager is busy, its
        // broadcast delivers the playlist later.
        if (!Radio239382_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio239382_track_types, R.array.Radio239382_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio239382/radio_playlist_813003_740234_239382";
                final Playlist.PlaylistExpander withTracks = playlistExpander.addTracks(this, R.array.Radio239382_track_files, R.array.Radio239382_track_titles, R.array.Radio239382_track_descriptions, R.array.Radio239382_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.updateList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are recomputed; a recreation keeps the restored ones.
                this.needRefreshAction = (this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio239382_track_types, R.array.Radio239382_track_files));
            }
            // A running expansion shows the spinner now, or as soon as the menu exists.
            if (Radio239382_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the screen rotation at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme take the control color from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Two managed dialogs: 2 shows track info and 3 shows progress while info is fetched. Android
     * calls onPrepareDialog after this on each showDialog, which is where their contents are set.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear the flag so a recreation does not reopen the
                        // info dialog.
                        Radio239382.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio239382.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops a running fetch and drops the item so it is not saved,
                        // and removeDialog makes the next request create a fresh progress dialog.
                        // With no task running, cancelling does nothing more.
                        if (Radio239382.this.infoTask != null) {
                            Radio239382.this.infoTask.cancel(true);
                            Radio239382.this.infoTask = null;
                            Radio239382.this.infoItem = null;
                            Radio239382.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share and refresh items are removed unless enabled. Keeping the refresh item lets
     * startRefreshProgress set its action view, and a spinner requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops blinking before the activity goes away; clearing infoItem
     * and audioService drops those references.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.infoItem = null;
        this.audioService = null;
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh so updateList can scroll back once
                // the expanded playlist arrives.
                this.savePlaybackState();
                this.refreshPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio239382");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items need a playlist; without one they go to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // While the service is active, the text is built from its now-playing text, unless
                // that is the no_track string, followed by a shareable uri; otherwise the
                // playlist's current item goes through getShareText. Empty text falls back to
                // listening to the app name.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode and are then also passed to the superclass.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisting on pause keeps the list position and selection for the next start.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the stored fields into the views; for dialog 3 it starts a fetch each
     * time the dialog is shown, and the fetch's callback ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections has a heading, a rule line and a text view, shown together
            // when its text is non-empty and hidden together otherwise. An empty title shows the
            // track_has_no_title string instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog's layout; it is
                        // done only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio239382.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.infoItem;
            if (item != null) {
                // Live streams use StreamInfoTask with the stream uri. When the uri equals
                // lastBad7Html the fetch is skipped and empty metadata is shown at once, which
                // fillTrackInfo treats as no stream data.
                if (item.type.isLiveStream()) {
                    if (this.isNewInfoUrl(item.uri)) {
                        this.infoItem = item;
                        final TrackMetadataListener callback = new TrackMetadataListener(this, item);
                        final StreamInfoTask fetchTask = new StreamInfoTask(callback);
                        this.infoTask = fetchTask;
                        fetchTask.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Items that are not live streams share one metadata callback; assets are read
                // through a file descriptor, and other items are fetched by uri with
                // RemoteTrackInfoTask.
                this.infoItem = item;
                final TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist.folder;
                        // With folder "F" and uri "a.mp3" the asset path is "F/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.infoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(callback);
                this.infoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            // Without an item there is nothing to fetch, so an error runnable is posted and the
            // failure is logged to analytics.
            if (this.handler != null) {
                this.handler.post(new UnableToGetTrackInfoRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ones setAsSoundWithPermission passed, so 1, 2 and 3 select
     * ringtone, notification and alarm. The action runs only when the first result is granted, and
     * the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here: EXPANDED status runs refreshPlaylist again, SAVED
     * reloads the JSON with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio239382_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match what onCreate reads back. infoItem is stored only while a fetch is running,
     * and the scroll is taken from the live dialog view only while it shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.infoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.infoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding and receiver setup pair with onStop's teardown. The audio service is bound with a
     * START action and player type 3 unless a bind is done or in progress, the cache service is
     * bound on every start, and each receiver is created only when its field is null, which onStop
     * ensures.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            final Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the service's state at once if it is already connected; otherwise the connection
        // does it.
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync, unbinds both services and unregisters the receivers. The title and seek bar views
     * are dropped so they are looked up again, and the poll and the spinner stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio239382_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        this.unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeText != null) {
            this.timeText.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the item color goes to applyTheme,
     * where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int itemColor) {
        if (swatchColor != -1) {
            this.controlsBackgroundColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyTheme(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists sent by the manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
     * playlist from the manager's static slot, apply the saved repeat and shuffle modes, sync the
     * service and redraw; PLAYLIST_NOT_LOADED triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean serviceFollows = false;
            if ("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows is decided before this.playlist is replaced, because
                // isSameAs needs the old list; it follows when it has no playlist or holds this
                // one.
                if (Radio239382.this.audioService != null
                        && (Radio239382.this.audioService.getPlaylist() == null
                        || Radio239382.this.audioService.getPlaylist().isSameAs(Radio239382.this.playlist))) {
                    serviceFollows = true;
                }
                final Playlist.RepeatMode repeatMode = Radio239382.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio239382.this.getPlaylistMode();
                final Playlist loaded = Radio239382_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio239382.this.playlist = loaded;
                    // The saved modes override those that came with the loaded list, so the latest
                    // choice applies.
                    Radio239382.this.playlist.repeatMode = repeatMode;
                    Radio239382.this.playlist.shuffleMode = shuffleMode;
                    Radio239382.this.syncServicePlaylist(Radio239382.this.playlist);
                    Radio239382.this.updateList();
                    Radio239382.this.savePlaylist();
                    if (serviceFollows) {
                        Radio239382.this.audioService.setPlaylist(Radio239382.this.playlist);
                        Radio239382.this.audioService.playerType = 3;
                    }
                    Radio239382.this.updateNowPlaying();
                    if (Radio239382.this.audioService != null && Radio239382.this.isPlaylistActive()
                            && Radio239382.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio239382.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio239382.this.refreshPlaylist();
                return;
            }
            if ("com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio239382.this.audioService != null
                        && (Radio239382.this.audioService.getPlaylist() == null
                        || Radio239382.this.audioService.getPlaylist().isSameAs(Radio239382.this.playlist))) {
                    serviceFollows = true;
                }
                final Playlist.RepeatMode repeatMode = Radio239382.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio239382.this.getPlaylistMode();
                final Playlist expanded = Radio239382_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio239382.this.playlist = expanded;
                    Radio239382.this.playlist.repeatMode = repeatMode;
                    Radio239382.this.playlist.shuffleMode = shuffleMode;
                    Radio239382.this.syncServicePlaylist(Radio239382.this.playlist);
                    Radio239382.this.updateList();
                    if (serviceFollows) {
                        Radio239382.this.audioService.setPlaylist(Radio239382.this.playlist);
                        Radio239382.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                Radio239382.this.stopRefreshProgress();
                return;
            }
            if (!"com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldelix.bestradioapp.Radio239382.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING acts, by stopping
                // the spinner.
                final String statusName = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio239382.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring every broadcast while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio239382.this.isPlaylistActive()) {
                return;
            }
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState, since valueOf throws
                // for a missing or unknown name. Preparing and Playing show pause and stop
                // blinking, Paused shows play and blinks, and Stopped resets progress and clears
                // the title unless it reads no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio239382.this.audioService != null) {
                            Radio239382.this.setTitleText(Radio239382.this.audioService.getNowPlayingText());
                        }
                        Radio239382.this.updatePlayPauseButtons(true);
                        Radio239382.this.stopBlinking();
                        if (Radio239382.this.seekBar != null) {
                            Radio239382.this.seekBar.setProgress(0);
                        }
                        Radio239382.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio239382.this.resetProgress();
                        Radio239382.this.updatePlayPauseButtons(false);
                        Radio239382.this.stopBlinking();
                        if (Radio239382.this.statusText != null
                                && !Radio239382.this.statusText.equals(Radio239382.this.getString(R.string.no_track))) {
                            Radio239382.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Radio239382.this.updateNowPlaying();
                        Radio239382.this.updatePlayPauseButtons(true);
                        Radio239382.this.stopBlinking();
                        break;
                    case Paused:
                        Radio239382.this.updatePlayPauseButtons(false);
                        Radio239382.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows show the new state.
                final RecyclerView.Adapter adapter = Radio239382.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio239382.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    Radio239382.this.seekBar.setProgress(position);
                    Radio239382.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                Radio239382.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while stopped is blanked
                // unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (Radio239382.this.audioService != null
                            && Radio239382.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio239382.this.statusText != null
                            && !Radio239382.this.statusText.equals(Radio239382.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio239382.this.getString(R.string.no_track);
                }
                Radio239382.this.setTitleText(text);
                return;
            }
            if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title; without a message the title
                // stays.
                final String message = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio239382.this.setTitleText(message);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set before execute; doInBackground reads the activity's playlist and both services
         * through it on the background thread.
         */
        Radio239382 radio;

        /**
         * With a service, each tracked item's flags are checked against disk, queued items start
         * downloading when online, and playing or streaming states on other items become STOPPED;
         * the item the service is on gets STREAMING, PLAYING or PAUSED. Without a service only the
         * file checks run. The loop stops before the next item once cancelled.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            final Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                final boolean connected = NetworkState.isConnected();
                final AudioService audioService = this.radio.audioService;
                if (audioService != null) {
                    final boolean active = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.radio.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                // A "downloaded" flag without its file is
                                // cleared. A DOWNLOADED state without the flag is settled by the
                                // file: the flag is set if the file exists, otherwise the state
                                // becomes NONE.
                                if (cacheItem.pinned) {
                                    if (!this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // For example, an item left PLAYING while the service has moved to
                                // another track is set to STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its state from the service; when
                            // the service is neither playing nor paused the item is left as it is.
                            if (active && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState playbackState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = this.radio.audioCacheService;
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.radio.audioCacheService;
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.radio.audioCacheService;
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.radio.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                final AudioCacheService service = this.radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
