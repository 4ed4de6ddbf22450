/*
 * Shows a radio playlist as a scrolling list with play, pause, stop, previous and next controls,
 * and plays it through a bound AudioService while a bound AudioCacheService tracks cached copies
 * of tracks. The playlist is either built at once from resource arrays or requested from
 * Radio238107_PlaylistManager. That manager's broadcasts reach PlaylistManagerReceiver, which
 * installs the list, matches it to the service's list and redraws the adapter. onStart binds both
 * services and registers the local receivers; onStop saves, cancels, unbinds and unregisters them.
 * AudioServiceReceiver and a one-second progressUpdater keep the title, time and buttons current,
 * and the context menu leads to track info dialogs, cache actions, sharing and a permission chain
 * ending in SetRingtoneService.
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

public class Radio238107 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean defaultFlag;
	/**
	 * Shared by all instances; isParentReachable() passes it this activity and the string
	 * "material" and returns its answer.
	 */
	private static AndromoActivity.ParentReachability themeHelper;
	/**
	 * Created in onCreate; refreshList() scrolls it to the saved "listIndex", and saveListState()
	 * reads its first completely visible row.
	 */
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * True from the moment showTrackInfo() shows dialog 2 until that dialog's OK button or cancel.
	 * It is saved in the bundle, and when it is restored as true onCreate loads the playlist with
	 * a max age of 0. onPrepareDialog fills dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo" so a lookup survives
	 * recreation, and it is cleared when the lookup succeeds, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, if any; dialog 3's cancel listener and onDestroy cancel it, and every
	 * result path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, onPrepareDialog scrolls back to it, and each new showTrackInfo() resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six texts feed the sections of dialog 2. showTrackInfo() fills them, the bundle
	 * restores them, and a null or empty value makes onPrepareDialog hide that section's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	static {
		defaultFlag = true;
		themeHelper = new AndromoActivity.ParentReachability();
	}

	/**
	 * Track info page that was found to be bad; it is not requested again.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * Starts at -1; onCreate replaces that with AppUtils.getDefaultIndex(this). The share paths
	 * pass it to AppUtils.getAppName() for the fallback text.
	 */
	int accentColor;
	/**
	 * Last text given to setTrackTitle(). It is saved as "StatusText" and restored in onCreate,
	 * and the Stopped broadcast handling compares it with the no_track string.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * pendingPermissionRequest holds 1, 2 or 3 (ringtone, notification, alarm), which is also the
	 * request code of the storage prompt. pendingSoundType holds the playlist position of the
	 * chosen track. Both are -1 when nothing is waiting, and each path that ends the chain resets
	 * both.
	 */
	private int pendingPermissionRequest;
	private int pendingSoundType;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested is set when
	 * bindService is called, so onStart and onStop can tell a pending bind from none.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean canSetRingtone;
	private boolean canSetNotificationSound;
	private boolean canSetAlarmSound;
	private boolean canShare;
	private boolean showShareAction;
	/**
	 * Whether the track arrays describe a playlist that must go through the playlist manager. It
	 * decides between async loading and direct building in onCreate, and saving in onStop and
	 * reloading in onRestart depend on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Visibility that the next blink tick applies to the time label; each tick flips it.
	 */
	private boolean blinkVisible;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by
	 * onServiceConnected or refreshList, whichever first sees both a playlist and a service, and
	 * is then reset to -1.
	 */
	private int autoPlayTrack;
	/**
	 * True only on a fresh launch (no saved bundle) that did not come from a notification. It
	 * starts track 0 once, and only when the service is stopped, or paused on a different
	 * playlist.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	private int secondaryColor;

	/**
	 * Remembers a refresh spinner asked for before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner when it is set, and the flag is saved in the bundle.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
	 * saved in the bundle.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy. Most methods test
	 * it for null, because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The playlist shown by the adapter. It is replaced each time the manager reports a loaded or
	 * expanded list, and onServiceConnected may swap it for the service's own instance of the same
	 * list.
	 */
	private Playlist playlist;
	/**
	 * Background cache reconciliation started each time the cache service connects and cancelled
	 * in onStop.
	 */
	private Radio238107.CacheSyncTask cacheSyncTask;

	private AsyncInfoTask pendingTask;
	/**
	 * View lookups are cached lazily. playTrack and onStop set trackTitleView back to null, which
	 * also makes updateNowPlaying() write the service's now-playing text again on its next call.
	 */
	private TextView trackTitleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up only in the Stopped broadcast branch. progressUpdater and the POSITION_CHANGED
	 * handling check it and fall back to the time label alone when it is null.
	 */
	private SeekBar seekBar;

    /**
     * Sets every sentinel (-1 and false) and builds the two service connections, the blink timer
     * and the progress runnable. They capture this activity and are reused for each bind and post.
     */
    public Radio238107()
    {
        accentColor = -1;
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        // primaryColor and secondaryColor start at the same fixed value. applyToolbarColors(),
        // called at the end of onCreate, always overwrites secondaryColor, and overwrites
        // primaryColor when a colour is given or the toolbar theme attribute resolves.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        canSetRingtone = false;
        canSetNotificationSound = false;
        canSetAlarmSound = false;
        canShare = false;
        showShareAction = false;
        // Created while the activity is constructed, so posts through it run on the main thread.
        // The lookup callbacks rely on this to touch dialogs and toasts.
        handler = new Handler();
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ibinder)
            {
                // The service instance is read from the binder's serviceRef; everything below
                // needs it set first.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                // A service that is already paused on this playlist gets the blinking time label
                // straight away, as the Paused broadcast would give it.
                if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.start();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases. If the service has no list or an empty one, it takes this
                    // playlist. If it holds the same list, the activity adopts the service's
                    // instance so both share one current index and state, and the adapter is
                    // pointed at it. If it holds a different list, that list is left playing
                    // untouched.
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        // 3 is the same player type value that every hand-over and play intent in
                        // this activity sets.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit track from the intent wins and is played unconditionally.
                    // Example: AutoPlayTrack=2 plays index 2 even when the service was playing
                    // something else, and it also cancels the pending autoplay of track 0.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if(autoPlayPending)
                    {
                        // && binds tighter than ||, so track 0 starts when the service is stopped,
                        // or when it is paused on a different playlist. A service paused on this
                        // same list keeps its paused position.
                        if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        cacheServiceBound = false;
        // Bound in every onStart and unbound in every onStop, independently of the audio service
        // connection.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ibinder)
            {
                // The cache service reference is read from the binder the same way as the audio
                // service's.
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheServiceBound = true;
                // Both file calls run before the sync task starts. The task reads
                // activity.audioCacheService and returns false without work when it is null, so it
                // must not start earlier.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadFile("Radio238107_cache.dat");
                // A new task per connection. onStop cancels it, and the field is overwritten on
                // the next connect.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio238107.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                pendingTask = null;
            }

        };
        blinkVisible = false;
        // The timer alternates the time label between VISIBLE and INVISIBLE; INVISIBLE
        // keeps its space, so the controls do not shift while blinking.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(timeView != null)
                {
                    int visibility;
                    // Example: blinkVisible false makes this tick INVISIBLE and sets the flag to
                    // true, so the next tick shows the label again. Every other tick hides it.
                    if(blinkVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    timeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        }
);
        // -1 until onCreate reads the default display's rotation.
        displayRotation = -1;
        // Shows the service position on the seek bar when there is one, and as text, then reposts
        // itself after 1000 ms only while the service is playing. So the chain ends on its own
        // after pause or stop, and updateNowPlaying() restarts it.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        // A position of -1 shows as "0:00" instead of a formatted time; the seek
                        // bar receives the raw -1 in that case.
                        int position = audioService.getPosition();
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        // Without a seek bar only the label changes, and the repost goes through
                        // timeView, which setTimeText() has just looked up.
                        int position = audioService.getPosition();
                        if(position != -1)
                            setTimeText(TimeFormatter.format(position));
                        else
                            setTimeText("0:00");
                        if(audioService.isPlaying())
                            timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
;
    }

    /**
     * Example: title "Morning", artist "Host", no album, year "2001" gives "Morning (Host, 2001)".
     * A shareable uri is added after a space. With no title the uri alone is used, and a null item
     * gives an empty text; a non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;
        if(item != null)
        {
            text = item.title;
            if(text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parentheses are added only when at least one of artist, album or year is
                // present. Each later part gets ", " only when something precedes it, e.g. album
                // "Live" alone gives "Title (Live)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    text = (new StringBuilder()).append(text).append(" (").toString();
                    if(hasArtist)
                    {
                        text = (new StringBuilder()).append(text).append(artist).toString();
                        if(hasAlbum)
                            text = (new StringBuilder()).append(text).append(", ").append(album).toString();
                        if(hasYear)
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                    } else
                    if(hasAlbum)
                    {
                        text = (new StringBuilder()).append(text).append(album).toString();
                        if(hasYear)
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                    {
                        text = (new StringBuilder()).append(text).append(year).toString();
                    }
                    text = (new StringBuilder()).append(text).append(")").toString();
                }
                // The uri is appended only for items that report a shareable uri, separated by a
                // space from any text before it.
                if(item.hasShareableUri())
                {
                    String prefix;
                    if(text.length() > 0)
                        prefix = (new StringBuilder()).append(text).append(" ").toString();
                    else
                        prefix = text;
                    text = (new StringBuilder()).append(prefix).append(item.uri).toString();
                }
            } else
            {
                // With no title the uri stands alone whether it is shareable or not, and an empty
                // uri leaves the text empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        } else
        {
            text = "";
        }
        // An empty text yields "" rather than a "listening to" sentence, so callers can detect it
        // and put in their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the set-as-sound chain, reached once writing settings is allowed.
     * permissionRequest (1 ringtone, 2 notification, 3 alarm) doubles as the request code, so
     * onRequestPermissionsResult can map the answer back, and audioItemPosition is the playlist
     * index. With storage permission held it sets the sound at once; otherwise it shows a
     * rationale dialog or the system prompt and keeps both values pending.
     */
    private void requestStoragePermissionAndSetSound(final int permissionRequest, final int audioItemPosition) {
		this.pendingPermissionRequest = permissionRequest;
		this.pendingSoundType = audioItemPosition;
		// With storage permission already held, the sound is set at once.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the platform says the user declined before.
			// Its cancel, negative and any other button all clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Only the positive button goes on to the system permission prompt.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Radio238107.this.pendingPermissionRequest = -1;
								Radio238107.this.pendingSoundType = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored request code is used here, and it equals
								// permissionRequest because it was stored on entry.
								ActivityCompat.requestPermissions(Radio238107.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio238107.this.pendingPermissionRequest);
								break;
							}
							default: {
								Radio238107.this.pendingPermissionRequest = -1;
								Radio238107.this.pendingSoundType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio238107.this.pendingPermissionRequest = -1;
						Radio238107.this.pendingSoundType = -1;
					}
				});
			}
			else {
				// The answer arrives in onRequestPermissionsResult with this same code, which
				// still finds pendingSoundType set.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
			}
		}
		else {
			// Maps the menu code to a RingtoneManager type, e.g. 3 gives TYPE_ALARM. Any other
			// code sets nothing, but the pending values are still cleared.
			switch (permissionRequest) {
				case 1: {
					setAsSound(audioItemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(audioItemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(audioItemPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionRequest = -1;
			this.pendingSoundType = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the saved JSON file within the given age in
     * milliseconds. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.action.LOAD", null, this, Radio238107_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238107_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the lookup result, possibly on a worker thread. The task and pending item are
     * cleared at once so the lookup counts as finished, while all dialog work is posted to the
     * handler. Live streams pass metadata with null trackInfo; files pass null metadata with
     * trackInfo. Nothing is shown when handler is null.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo trackInfo) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcast = "";
					// Removes the progress dialog so that its next showDialog(3) creates a fresh
					// one and starts a new lookup.
					Radio238107.this.removeDialog(3);
					// TrackMetadata.empty() is compared by reference; the known-bad-page path
					// passes exactly that object, so it gets the plain title and no listener
					// section. Example: item "Jazz FM" with song "Blue" gives "Jazz FM", two line
					// separators, then "Blue".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String line_ending = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							Radio238107.this.trackInfoTitle = item.title + line_ending + line_ending + metadata.getSongTitle();
						}
						else {
							Radio238107.this.trackInfoTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline
						// (status non-zero means online), current and unique listeners, peak,
						// maximum and bitrate.
						shoutcast = Radio238107.this.getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_ending + Radio238107.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line_ending + Radio238107.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line_ending + Radio238107.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + line_ending + Radio238107.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						Radio238107.this.trackInfoTitle = item.title;
					}
					Radio238107.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are the file's tags, and are blank when there are none,
					// so onPrepareDialog(2) hides those sections.
					Radio238107.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					Radio238107.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					Radio238107.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
					Radio238107.this.trackInfoDescription = item.description;
					// A new dialog always starts scrolled to the top; only a restored dialog keeps
					// the saved offset.
					Radio238107.this.trackInfoScrollY = 0;
					Radio238107.this.showingTrackInfo = true;
					Radio238107.this.showDialog(2);
					// The analytics label is "Valid 7.html" unless the uri is the one recorded as
					// bad.
					Analytics.trackEvent("Radio", "Show Track Info", Radio238107.this.isNewTrackInfoHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
				}
			});
		}
	}

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, then stores the enum name under PLAYLIST_MODE, where getPlaylistMode() reads it
     * first. commit() writes synchronously. The menu path passes a null message, so it shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        // getPrefs() is a separate file from getPreferences(), which holds the list position.
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode()
     * instead of through its playlist field; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons, so callers switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = true;
        if(!playing || !isPlayingThisPlaylist())
            showPause = false;
        // Looked up lazily so the method can run before or after onCreate has found the buttons; a
        // layout without the view is skipped.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it. With no cache service every file counts as missing.
     */
    private boolean isCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: after a failed lookup of uri "A", lastBadTrackInfoHtml is "A" and this returns
     * false for "A" but true for "B". A null uri always gives false.
     */
    private boolean isNewTrackInfoHtml(String uri)
    {
        boolean isNew;
        if(uri != null && !uri.equals(lastBadTrackInfoHtml))
            isNew = true;
        else
            isNew = false;
        return isNew;
    }

    /**
     * First step of the set-as-sound chain on devices where writing settings needs special access.
     * It stores the request, and the positive button opens the system's write-settings screen for
     * this package with request code 50. onActivityResult checks canWriteSettings() again on
     * return and then moves on to the storage step.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		this.pendingPermissionRequest = soundType;
		this.pendingSoundType = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Radio238107.this.pendingPermissionRequest = -1;
						Radio238107.this.pendingSoundType = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// The result code is not used; onActivityResult decides from the actual
						// permission state instead.
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
						Radio238107.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Radio238107.this.pendingPermissionRequest = -1;
						Radio238107.this.pendingSoundType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio238107.this.pendingPermissionRequest = -1;
				Radio238107.this.pendingSoundType = -1;
			}
		});
	}

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Runs only with both a service and a new playlist; otherwise nothing is handed over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // A service list equal to the activity's keeps the new list's own index. A service
                // list that is not the same list means another playlist is playing, and it is kept
                // by returning early without setPlaylist.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only when the item at it is the service's
                    // current item. Otherwise the current item is found in the new list, first as
                    // an item and then by uri. Example: service index 4 holding a different item,
                    // with the current uri at 7 in the new list, gives 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the live playback state so the adapter rows can show it, as long as the
                // service had a list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, so a first list is always installed here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current toast rather than
     * queuing another. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color == -1 asks for a colour from the theme: the contrast colour of the toolbar. Without the
     * theme attribute, primaryColor keeps its old value. secondaryColor is the blend of toolbar
     * and primary colours, or primary when there is no toolbar theme.
     */
    private void applyToolbarColors(int color)
    {
        ImageView playIcon;
        ImageView pauseIcon;
        ImageView stopIcon;
        TextView titleText;
        TextView timeText;
        if(color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(themed);
                primaryColor = color;
            }
        } else
        {
            primaryColor = color;
        }
        // secondaryColor falls back to primaryColor and is then recomputed from the toolbar
        // theme's accent with primaryColor as the default.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(themed, primaryColor);
        }
        // SRC_IN keeps each icon's shape and paints it fully in primaryColor; the two text views
        // get the same colour. Views missing from the layout are skipped.
        playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(primaryColor);
        timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
            timeText.setTextColor(primaryColor);
        stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null)
        {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * position is the playlist index; soundType is 1 ringtone, 2 notification, 4 alarm. The
     * request is refused with a toast when external storage is not mounted, there is no playlist
     * or item, the item is a live stream, or a ringtone is asked for on a device without
     * telephony. The file work is done by SetRingtoneService.
     */
    private void setAsSound(int position, int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends with
        // the no-external-storage toast naming the sound type.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if(item != null)
                {
                    // Live streams have no file to copy, so they are refused with a toast naming
                    // the sound kind.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone needs telephony; notification and alarm sounds go ahead on
                    // any device.
                    if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's asset folder and the RingtoneManager type travel as
                    // extras. SetRingtoneService reports back with RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up lazily, like the title; with no such view in the layout the call does
     * nothing.
     */
    private void setTimeText(String text)
    {
        if(timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setText(text);
    }

    /**
     * The current index moves even when nothing can be played. Playback starts only with an
     * adapter item at position and a service reference.
     */
    private void playTrack(int position)
    {
        AudioListAdapter adapter;
        AudioItem item;
        if(playlist != null)
            playlist.setCurrentIndex(position);
        // The item is read from the adapter, which may still show the list before a swap. The
        // playlist index was already moved above either way.
        adapter = (AudioListAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            item = adapter.getItem(position);
        } else
        {
            item = null;
        }
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service receives both the playlist and a play intent carrying TRACK_INDEX.
            // setAutoPlay(false) is set before the intent is sent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying() write the new track's now-playing
            // text.
            trackTitleView = null;
            // When the service is not bound yet, the bind's onServiceConnected runs
            // updateNowPlaying() instead of this method.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText mirrors the view so the text survives recreation even when no view exists yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Only the three RingtoneManager types map to a string; any other value, e.g. 7, throws
     * IllegalArgumentException. setAsSound() receives these types from the request handlers.
     */
    private String soundTypeName(int soundType)
    {
        int resId;
        if(soundType != RingtoneManager.TYPE_ALARM)
        {
            switch(soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Re-expands the playlist from the four resource arrays through the manager service. The empty
     * builder registered here carries the folder, the saved modes and this class name as the id,
     * and the intent asks the manager to save after expanding. The refresh spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238107_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.folder = "Radio238107/radio_playlist_813003_740234_238107";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.id = getClass().getName();
        // The builder result becomes the manager's current playlist before the service starts, so
        // the EXPAND action works on this instance.
        Radio238107_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238107_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238107_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238107_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238107_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238107_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Does nothing before onCreate has found the recycler. The first call creates the adapter with
     * this activity as click, item and context-menu listener; later calls only swap its playlist.
     * The saved scroll row is restored, then any pending autoplay is carried out.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238107));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // "listIndex" comes from this activity's own preferences and defaults to 0, the top row.
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            // Unlike onServiceConnected, an intent track here plays only when the service is
            // stopped or paused on another list. autoPlayTrack is reset to -1 either way, and
            // autoPlayPending is cleared with it.
            if(autoPlayTrack >= 0)
            {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAsPlaying)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With neither an intent track nor pending autoplay there is nothing to start.
                if(!autoPlayPending)
                    return;
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAsPlaying)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the list position is kept separately through
     * getPreferences().
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins. Without one, the mode comes from the playlist, else from the service,
     * else SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shufflemode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
            if(shufflemode == null)
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name outside RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Called from onPause and before a refresh, so refreshList() can scroll back to the same row.
     * The playlist's playback state name and current index are stored with it.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            // -1 means no row is completely visible; it is saved as 0 so the restore scrolls to
            // the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds this playlist, not that audio is playing; paused and stopped count
     * too.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing;
        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            playing = true;
        else
            playing = false;
        return playing;
    }

    /**
     * Below API 23 no special access exists, so the write-settings step is skipped.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean hasPhone;
        if(telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = true;
        else
            hasPhone = false;
        return hasPhone;
    }

    /**
     * The refresh item shows the refresh_progress layout as its action view. Before the menu
     * exists only progressPending is set, and onCreateOptionsMenu calls this again.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else
        {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Restores the plain refresh icon and drops any pending request, so a later menu creation
     * starts no spinner.
     */
    private void hideRefreshProgress()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    /**
     * Syncs title, time, the progress chain and the buttons with the service. It does nothing
     * unless the service holds this playlist, so another screen's playback never shows here.
     */
    private void updateNowPlaying()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.isActive())
            {
                // The title is written only when the cached view is null, i.e. after playTrack or
                // onStop cleared it or before the first lookup.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time;
                if(position != -1)
                    time = TimeFormatter.format(position);
                else
                    time = "0:00";
                setTimeText(time);
                if(audioService.isPlaying() && timeView != null)
                {
                    // Removing before posting keeps one progressUpdater chain; repeated calls
                    // would otherwise stack chains that each repost every second.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                // Inactive service: the time reads "0:00" and the progress chain is not started.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the manager's current playlist to this list, then starts the SAVE action that writes
     * the JSON file named here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.action.SAVE", null, this, Radio238107_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238107_playlist.json");
        Radio238107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * A negative position, such as -1, is ignored; anything else plays that playlist index and
     * logs a "Play" event.
     */
    @Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio238107");
		}
	}

	/**
	 * Group ids act as action codes that onContextItemSelected switches on (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share). The item id carries the playlist position. Without a valid
	 * index the menu gets no items.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the refusal in setAsSound().
			if (this.canSetRingtone && this.hasPhoneService()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.canSetNotificationSound) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.canSetAlarmSound) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.canShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio238107_activity_title);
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

	/**
	 * Delegates to the shared static helper, passing this activity and "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return Radio238107.themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from requestWriteSettingsPermission. If writing is now allowed and both
	 * pending values are set, the storage step runs next; otherwise both are cleared. All codes
	 * still reach super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingSoundType != -1) {
					this.requestStoragePermissionAndSetSound(this.pendingPermissionRequest, this.pendingSoundType);
				}
			}
			else {
				this.pendingPermissionRequest = -1;
				this.pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current playlist and index to the service, pause and stop send their actions,
	 * and prev and next either command the service or just move the local cursor. The shuffle and
	 * repeat indicators change modes. Play, pause and stop need a service reference and otherwise
	 * do nothing.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					// The track index is the playlist's current index, or 0 without a playlist,
					// and the player type goes along in the intent as well.
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio238107");
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this list it moves tracks itself. Otherwise only the
				// selection in the list moves and the rows redraw, with no playback.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes. Any mode other than SEQUENTIAL counts as on and
				// switches to SEQUENTIAL.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (this.getRepeatMode()) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist position set by onCreateContextMenu. Groups 1–4 and 6 are
	 * handled directly; any other group goes to the inner switch for codes 11–19, which passes
	 * unknown codes to super. Inner cases that do not act fall out to "return true", so the event
	 * is still consumed.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// Items without an id, such as the system's own, go straight to super.
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			switch (groupId) {
				default: {
					switch (groupId) {
						default: {
							return super.onContextItemSelected(menuItem);
						}
						// Pause (16) and stop (17) act only on the current track of the playlist
						// the service holds; for any other row nothing is sent.
						case 16: {
							if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
								return true;
							}
							break;
						}
						case 17: {
							if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
								return true;
							}
							break;
						}
						// Resets the item's cached playback progress to 0. If the row is the
						// current track, playback is stopped first. The list redraws only when
						// something changed, and without a cache service a non-current row changes
						// nothing.
						case 18: {
							if (this.audioService != null && this.playlist != null) {
								boolean playingThis = false;
								if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									playingThis = true;
								}
								boolean changed;
								if (playingThis) {
									this.audioService.playerType = 3;
									this.audioService.setAutoPlay(false);
									this.audioService.stopPlayback();
									changed = true;
									if (this.audioCacheService != null) {
										this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
									}
								}
								else {
									changed = false;
									if (this.audioCacheService != null) {
										this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
										changed = true;
									}
								}
								if (changed) {
									final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
								break;
							}
							break;
						}
						// Download-then-play. A play intent is wrapped in a PendingIntent and
						// given to the download, so the service starts the track when the file
						// arrives. The intent carries the playlist id, the manager's action
						// prefix, the title and a pending load intent for reloading the playlist.
						// Non-downloadable items and live streams are consumed without action.
						case 11: {
							if (this.playlist != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item == null) {
									return true;
								}
								if (!item.isDownloadable() || item.type.isLiveStream()) {
									return true;
								}
								// Distinct request codes keep the play and load PendingIntents
								// from being merged with each other or with earlier ones.
								final int requestCode = RequestCodes.next();
								final Playlist playlist = this.playlist;
								final String title = item.title;
								final Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238107_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
								}
								final Intent loadIntent = Radio238107_PlaylistManager.createLoadIntent(this, "Radio238107_playlist.json");
								intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingPlay == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								// A bound cache service starts the download directly. Otherwise a
								// DOWNLOAD intent with the same uri, autoplay flag and pending
								// play intent starts the service.
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(item.uri, false, true, pendingPlay);
								}
								else {
									final Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pendingPlay);
									this.startService(downloadIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio238107");
								return true;
							}
							break;
						}
						// Plain download (12): same routing as above, but without autoplay, and
						// only for downloadable, non-live items.
						case 12: {
							if (this.playlist != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
									if (this.audioCacheService != null) {
										this.audioCacheService.downloadFile(item.uri);
										return true;
									}
									final Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
									intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
									this.startService(intent);
									return true;
								}
							}
							break;
						}
						// Cancel download (13) needs the bound cache service; without it nothing
						// happens.
						case 13: {
							if (this.playlist != null && this.audioCacheService != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item != null) {
									this.audioCacheService.cancelDownload(item.uri);
									return true;
								}
							}
							break;
						}
						// Codes 14 and 15 both simply play the row, like a tap.
						case 14:
						case 15: {
							this.playTrack(itemId);
							getEventName();
							this.getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio238107");
							return true;
						}
						// Delete cached file (19): directly through the bound service, or through
						// a DELETE intent when it is not bound.
						case 19: {
							if (this.playlist != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.deleteCachedFile(item.uri);
										return true;
									}
									final Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
									this.startService(intent);
									return true;
								}
							}
							break;
						}
					}
					// Inner cases that did not act end here, so the event still counts as handled.
					return true;
				}
				// Track info: the item is stored and the progress dialog 3 shown. Its
				// onPrepareDialog starts the lookup that ends in dialog 2.
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							item.type.isLiveStream();
							this.pendingItem = item;
							this.showDialog(3);
							return true;
						}
					}
					return true;
				}
				// Shares the item's "listening to" text. When the item yields none, the text names
				// the app instead, and no share starts without a playlist or item.
				case 4: {
					if (this.canShare) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String text = this.buildNowPlayingText(item);
								if (text.length() == 0) {
									// Fallback when the item has neither a title nor a uri.
									text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
								}
								(shareIntent = new Intent("android.intent.action.SEND")).setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
						break;
					}
					break;
				}
				// Each sound kind needs write-settings access first and storage permission second;
				// both steps keep the kind code and position pending between them.
				case 2: {
					if (this.canSetNotificationSound) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSetSound(2, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				}
				case 1: {
					if (this.canSetRingtone) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSetSound(1, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				}
				case 3: {
					if (this.canSetAlarmSound) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSetSound(3, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Order matters: the controls must be inflated before the buttons are wired, the recycler and
	 * layout manager must exist before refreshList() can run, and the bundle is read before the
	 * playlist source is chosen, because restored flags change the load age.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio238107_activity_title);
		// The controls come from a ViewStub. If inflating yields nothing, the stub is hidden.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID keeps the id that the radio_controls layout gives
			// its own root.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not yet cached and gets this activity as its click
		// listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, since the next line uses the view without a
		// check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// The constructor's -1 is replaced only once; later calls keep the stored value.
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getDefaultIndex(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track info dialog state, the bad-page uri, the status text and the menu
		// flags. A saved pendingItem means a lookup was running when the activity went away.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			if ((this.statusText = bundle.getString("StatusText")) != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is armed only for a fresh start not opened from a notification, so
		// rotation and notification taps never restart playback.
		if (bundle == null && !fromNotification) {
			autoPlayPending = true;
		}
		else {
			autoPlayPending = false;
		}
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast delivers the list.
		final boolean managerActive = Radio238107_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerActive) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238107_track_types, R.array.Radio238107_track_files);
			if (this.playlistExpandable) {
				// 86400000 ms is one day. A track info dialog that is showing or being fetched
				// forces age 0 instead.
				long maxAgeMillis = 86400000L;
				this.refreshNeeded = true;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L;
				}
				this.loadPlaylist(maxAgeMillis);
			}
			else {
				// A playlist that needs no expanding is built synchronously from the four arrays
				// with the saved modes, and the list shows it at once.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio238107/radio_playlist_813003_740234_238107";
				final Playlist.PlaylistExpander builder = playlistExpander.addTracks(this, R.array.Radio238107_track_files, R.array.Radio238107_track_titles, R.array.Radio238107_track_descriptions, R.array.Radio238107_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getPlaylistMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		}
		else {
			// On a fresh start the expandable check is redone; after recreation the restored flags
			// stand. A running expansion gets its spinner back.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238107_track_types, R.array.Radio238107_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio238107_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats this
		// call.
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The current rotation is stored for the display rotation field.
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColors() to take the text colour from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Legacy managed dialogs. Id 2 is the track info view and id 3 the progress shown while
	 * fetching. Both are filled and started in onPrepareDialog, which runs before each display.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								Radio238107.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								Radio238107.this.showingTrackInfo = false;
							}
						})
						.create();
			}
			// Indeterminate progress for the lookup. Cancelling it cancels the task and removes
			// the dialog, so the next request builds a new one.
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cleanup runs only while a task is recorded; once a result has cleared
						// it, cancelling just closes the dialog.
						if (Radio238107.this.trackInfoTask != null) {
							Radio238107.this.trackInfoTask.cancel(true);
							Radio238107.this.trackInfoTask = null;
							Radio238107.this.pendingItem = null;
							Radio238107.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}

	/**
	 * Share is shown as an action or removed. Refresh is kept only
	 * when refreshNeeded. A refresh requested before the menu existed is started now that the item
	 * exists.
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
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshProgress();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Repeats the content ad load into the same container after the base class's delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup is cancelled so its callbacks do not show dialogs on a finished activity. The
	 * blink timer is stopped so it no longer toggles the label.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Items that set handled to false, including both shuffle items after they have switched the
	 * mode, are passed on to super. Its answer becomes the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved first so refreshList() can restore it after the
            // re-expanded list arrives.
            saveListState();
            loadPlaylistFromResources();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio238107");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Prefers the service's live now-playing text, unless it is the no_track placeholder, plus
        // the current item's uri when shareable. Without an active service the playlist's current
        // item is formatted instead. An empty result falls back to naming the app.
        case R.id.share:
        {
            String text = "";
            // Example: playing with text "Song A" and a shareable uri gives the listening_to
            // sentence for "Song A", a space, then the uri.
            if(audioService != null && audioService.isActive())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem item = audioService.getCurrentItem();
                if(item != null && item.hasShareableUri())
                {
                    if(text.length() > 0)
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    text = (new StringBuilder()).append(text).append(item.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                text = buildNowPlayingText(playlist.getCurrentItem());
            if(text.length() == 0)
                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // The stop menu item works only with a service reference, but is reported handled either
        // way.
        case R.id.stop:
            if(audioService != null)
            {
                Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent1);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
        {
            if(super.onOptionsItemSelected(menuItem))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Position and playback state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs before each showDialog. Id 2 copies the stored texts into the view, showing or hiding
     * each section; id 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Both a showing flag and an inflated view are needed; otherwise the dialog keeps its
            // old contents.
            if(showingTrackInfo && trackInfoView != null)
            {
                // An empty or null title shows the track_has_no_title string instead.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    String title;
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // An empty section hides its heading, divider and text together, so
                // no empty headings are left.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out. A
                        // scroll applied at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            }
);
                        // Returns early; this is the last section, so nothing after it is skipped.
                        return;
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // Copied into a final local so the callbacks keep the item even after the field is
            // cleared.
            final AudioItem itemToShow = pendingItem;
            if(itemToShow != null)
            {
                // Live streams fetch listener metadata through StreamInfoTask. A uri already
                // recorded as bad skips the fetch and shows the dialog with empty metadata at
                // once.
                if(itemToShow.type.isLiveStream())
                {
                    if(isNewTrackInfoHtml(itemToShow.uri))
                    {
                        pendingItem = itemToShow;
                        StreamInfoTask.MetadataListener streammetadatalistener = new StreamInfoTask.MetadataListener() {

                            @Override
                            public final void onMetadata(TrackMetadata trackmetadata)
                            {
                                showTrackInfo(itemToShow, trackmetadata, null);
                            }

                            @Override
                            public final void onError(String url, int code)
                            {
                                // A cancelled lookup (-2) was already closed by the progress dialog.
                                if(code == -2)
                                    return;
                                // Recording the uri makes later info requests for it skip the
                                // fetch, as isNewTrackInfoHtml() returns false for it.
                                lastBadTrackInfoHtml = itemToShow.uri;
                                trackInfoTask = null;
                                pendingItem = null;
                                if(handler != null)
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Radio238107.this, R.string.error_web_page_not_found, Toast.LENGTH_LONG).show();
                                        }

                                    }
);
                            }

                        }
;
                        StreamInfoTask streaminfotask = new StreamInfoTask(streammetadatalistener);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(itemToShow.uri);
                    } else
                    {
                        showTrackInfo(itemToShow, TrackMetadata.empty(), null);
                    }
                } else
                {
                    // Files read their tags: assets from the app's asset folder, anything else
                    // through a remote task. Both report to the same callback.
                    pendingItem = itemToShow;
                    MetadataCallback trackinfolistener = new MetadataCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo trackinfo)
                        {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingItem = null;
                            if(trackinfo == null)
                            {
                                if(handler != null)
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            Toast.makeText(Radio238107.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
                                            Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (Track Info is null)");
                                        }

                                    }
);
                            } else
                            {
                                showTrackInfo(itemToShow, null, trackinfo);
                            }
                        }

                        public final void onTrackInfoError()
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio238107.this, R.string.error_web_page_not_found, Toast.LENGTH_LONG).show();
                                        Analytics.trackEvent("Radio", "Show Track Info", "IOException");
                                    }

                                }
);
                        }

                    }
;
                    if(itemToShow.isAsset())
                    {
                        AssetInfoTask assetinfotask = new AssetInfoTask(trackinfolistener);
                        trackInfoTask = assetinfotask;
                        try
                        {
                            // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; an empty or null
                            // folder opens the uri as given.
                            String path = itemToShow.uri;
                            String folder = playlist.folder;
                            if(folder != null && !"".equals(folder))
                                path = (new StringBuilder()).append(folder).append("/").append(path).toString();
                            // openFd throws IOException when the asset does not exist; the catch
                            // clears the task and item and shows an error toast.
                            assetinfotask.execute(getAssets().openFd(path));
                        }
                        catch(IOException ioexception)
                        {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio238107.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
                                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (Asset file)");
                                    }

                                }
);
                        }
                    } else
                    {
                        RemoteTrackInfoTask remotetrackinfotask = new RemoteTrackInfoTask(trackinfolistener);
                        trackInfoTask = remotetrackinfotask;
                        remotetrackinfotask.execute(itemToShow.uri);
                    }
                }
            } else
            {
                // No item (e.g. dialog 3 restored without a saved item) closes the progress and
                // reports an error.
                if(handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio238107.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
                        }

                    }
);
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 come from requestStoragePermissionAndSetSound. A grant, judged by the first
     * result, sets the sound for the stored position; a denial or an empty result array does
     * nothing. Every code, including those passed to super, clears both pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio238107_PlaylistManager.getStatus(this);
            // EXPANDED leads to a new expansion, SAVED to a load limited to one day (86400000 ms).
            // Other statuses start nothing, and nothing happens for non-expandable playlists.
            if(playliststatus == PlaylistStatus.EXPANDED)
                loadPlaylistFromResources();
            else
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the info dialog shows; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Only a running lookup saves its item, so restoring one in onCreate means the fetch must
        // start again.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still connecting. It is
        // cleared only in onStop() after an unbind, or set again by playTrack().
        // BIND_AUTO_CREATE makes binding also create the service.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound unconditionally in onStop, so the
        // two stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered only when their field is null. onStop unregisters them and sets
        // the fields to null, so each start registers them exactly once. They use the local
        // broadcast manager, so only in-process broadcasts arrive.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        // Updates with whatever service reference is held; onServiceConnected updates again once
        // the new bind completes.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written out unless the manager reports it already saved.
        if(playlistExpandable && Radio238107_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED)
            savePlaylist();
        // The sync task is cancelled so its loop stops and its onPostExecute skips the redraw.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The connection is unbound once it has connected or while a bind is still pending, so
        // onStart() binds again.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is always unbound here, since onStart always binds it.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Ends the progress chain while stopped; updateNowPlaying() restarts it on the next start.
        if(timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes the next start look them up again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * barColor is the toolbar colour for the controls background, ignored when -1; textColor goes
     * to applyToolbarColors(), where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor)
    {
        if(barColor != -1)
        {
            toolbarColor = barColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Toggles the time label's visibility while the service is paused on this playlist; started
     * and stopped from the receivers and onServiceConnected, stopped in onDestroy.
     */
    private BlinkTimer blinkTimer;
    private int displayRotation;
    /**
     * Main-thread handler created in the constructor; lookup callbacks post their dialog and toast
     * work through it.
     */
    private Handler handler;
    private int primaryColor;
    /**
     * The one runnable of the progress chain; removeCallbacks relies on this being the same object
     * each time.
     */
    private Runnable progressUpdater;
    /**
     * Created lazily by showToast() and reused for every message.
     */
    private Toast toast;
    private ImageButton stopButton;
    private PlayerType playerMode;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; null until that dialog has been
     * created.
     */
    private View trackInfoView;

	/**
	 * Receives the RINGTONE_SET and ERROR results of SetRingtoneService between onStart and
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reflects playback broadcasts in the controls, but only while the service holds this
	 * playlist. Every broadcast is dropped otherwise, so another screen's playback never changes
	 * this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The check runs before the action is read, so position, text and error broadcasts are
			// all filtered the same way.
			if (!Radio238107.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
				intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing: {
						Radio238107.this.updateNowPlaying();
						Radio238107.this.updatePlayPauseButtons(true);
						if (Radio238107.this.blinkTimer != null && Radio238107.this.timeView != null) {
							Radio238107.this.blinkTimer.stop();
							Radio238107.this.timeView.setVisibility(View.VISIBLE);
							break;
						}
						break;
					}
					case Paused: {
						Radio238107.this.updatePlayPauseButtons(false);
						if (Radio238107.this.blinkTimer != null) {
							Radio238107.this.blinkTimer.start();
							break;
						}
						break;
					}
					// Stopped resets the seek bar and time, shows the play button and steadies the
					// label. The title is blanked unless it already reads no_track.
					case Stopped: {
						if (Radio238107.this.seekBar == null) {
							Radio238107.this.seekBar = (SeekBar)Radio238107.this.findViewById(R.id.seekbar);
						}
						if (Radio238107.this.seekBar != null) {
							Radio238107.this.seekBar.setProgress(0);
						}
						Radio238107.this.setTimeText("0:00");
						Radio238107.this.updatePlayPauseButtons(false);
						if (Radio238107.this.blinkTimer != null && Radio238107.this.timeView != null) {
							Radio238107.this.blinkTimer.stop();
							Radio238107.this.timeView.setVisibility(View.VISIBLE);
						}
						if (Radio238107.this.statusText != null && !Radio238107.this.statusText.equals(Radio238107.this.getString(R.string.no_track))) {
							Radio238107.this.setTrackTitle("");
							break;
						}
						break;
					}
					// Preparing already shows the pause button and the new now-playing text, with
					// position reset, before audio starts.
					case Preparing: {
						if (Radio238107.this.audioService != null) {
							Radio238107.this.setTrackTitle(Radio238107.this.audioService.getNowPlayingText());
						}
						Radio238107.this.updatePlayPauseButtons(true);
						if (Radio238107.this.blinkTimer != null && Radio238107.this.timeView != null) {
							Radio238107.this.blinkTimer.stop();
							Radio238107.this.timeView.setVisibility(View.VISIBLE);
						}
						if (Radio238107.this.seekBar != null) {
							Radio238107.this.seekBar.setProgress(0);
						}
						Radio238107.this.setTimeText("0:00");
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so each one can show the new state.
				final RecyclerView.Adapter adapter = Radio238107.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position broadcasts move the seek bar when there is one and always update the time
			// text; a missing extra counts as 0.
			if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio238107.this.seekBar != null) {
					final int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
					Radio238107.this.seekBar.setProgress(position);
					Radio238107.this.setTimeText(TimeFormatter.format(position));
					return;
				}
				Radio238107.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0)));
			}
			else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track string. A non-empty text arriving while
				// stopped blanks the title, unless the title already reads no_track.
				String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Radio238107.this.getString(R.string.no_track);
				}
				else if (Radio238107.this.audioService != null && Radio238107.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio238107.this.statusText != null && !Radio238107.this.statusText.equals(Radio238107.this.getString(R.string.no_track))) {
					text = "";
				}
				Radio238107.this.setTrackTitle(text);
			}
			else {
				// TRACK_CHANGED causes no update here; the accompanying state broadcasts refresh
				// the controls.
				if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
					return;
				}
				// Playback errors replace the title with the error message; a null message leaves
				// the title as it is.
				if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Radio238107.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Runs off the main thread and reaches all state through activity. It returns whether any
         * cache entry changed so onPostExecute can decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            Playlist list = activity.playlist;
            boolean changed = false;
            if(list != null && activity.audioCacheService != null)
            {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService audioservice = activity.audioService;
                if(audioservice != null)
                {
                    boolean sameAsPlaying = list.isSameAs(audioservice.getPlaylist());
                    // When the service holds another list, isCurrent is worked out against a
                    // placeholder. It only matters together with sameAsPlaying, which is then
                    // false.
                    AudioItem currentItem = sameAsPlaying ? audioservice.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    // Each item is checked in order; the loop ends early once onStop cancels the
                    // task.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Untracked uris skip the file checks below but can still be marked as the
                        // current track.
                        if(activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                            if(cacheitem.pinned)
                            {
                                // A downloaded flag is kept only while the cached file still
                                // exists.
                                if(!activity.isCachedFile(cacheitem.fileName))
                                {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry whose file exists is marked as downloaded;
                                // one whose file is gone falls back to NONE.
                                if(activity.isCachedFile(cacheitem.fileName))
                                    activity.audioCacheService.setFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheitem.state;
                            // When downloads are allowed, QUEUED entries are started again,
                            // skipping live streams and non-downloadable items. An entry still
                            // marked PLAYING or STREAMING that is not the service's current track
                            // becomes STOPPED.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else
                            if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsPlaying || !isCurrent))
                            {
                                // Example: track 3 marked PLAYING while the service now plays
                                // track 5 becomes STOPPED; track 5 is set below.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused. A stopped current track is left unchanged via continue.
                        if(sameAsPlaying && isCurrent)
                        {
                            AudioCacheService audiocacheservice;
                            CacheItem.CacheState newState;
                            if(audioservice.isPlaying())
                            {
                                if(audioservice.isStreaming())
                                {
                                    audiocacheservice = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    audiocacheservice = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if(!audioservice.isPaused())
                                    continue;
                                audiocacheservice = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audiocacheservice.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without an audio service only the file checks run: pinned entries lose their
                    // flag if the file is gone, and DOWNLOADED entries are flagged or reset to
                    // NONE.
                    int count = list.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(!activity.audioCacheService.isTracked(uri))
                            continue;
                        CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                        if(cacheitem.pinned)
                        {
                            if(activity.isCachedFile(cacheitem.fileName))
                                continue;
                            activity.audioCacheService.setFlag(uri, false);
                        } else
                        {
                            if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if(activity.isCachedFile(cacheitem.fileName))
                                activity.audioCacheService.setFlag(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService audiocacheservice1 = activity.audioCacheService;
            }
            // The result is boxed for AsyncTask's Object signature and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The rows redraw only for an uncancelled run that changed something and while the
         * recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Set by cacheConnection before execute(); the task reads everything through it.
         */
        Radio238107 activity;

        CacheSyncTask()
        {
        }
    }

    /**
     * Handles the playlist manager's answers between onStart and onStop. LOADED and EXPANDED
     * install the manager's current playlist. NOT_LOADED falls back to expanding from resources.
     * Among errors, only ERROR_EXPANDING changes anything, by hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handOver;
                // handOver is worked out before the playlist field is replaced below, so it
                // compares the service's list with the old playlist. It is true when no list is
                // set in the service or it holds the same list; only then is the new instance
                // handed to the service directly. A null audioService also makes it false.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    handOver = false;
                else
                    handOver = true;
                // A loaded playlist gets the modes from getRepeatMode() and getPlaylistMode(),
                // whatever was stored with it.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The manager's static current playlist, the same slot that savePlaylist() and
                // loadPlaylistFromResources() write; nothing is installed when it is null.
                Playlist loaded = Radio238107_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saved straight back through savePlaylist(), which sets the manager's current
                    // playlist to this same object before the SAVE action starts.
                    savePlaylist();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the controls and the paused blink are brought in line with
                    // the service, as onServiceConnected does.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
            }
            else if ("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays, which
                // also starts the refresh spinner.
                loadPlaylistFromResources();
            }
            else if ("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over test as for LOADED; it is also worked out before the playlist
                // field changes.
                boolean handOver;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    handOver = false;
                else
                    handOver = true;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loaded = Radio238107_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
            }
            else {
                if ("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // The status extra names a PlaylistStatus constant; an unknown name makes valueOf
                // throw, and a missing extra is ignored.
                if ("com.jaldelix.bestradioapp.Radio238107.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING: {
                                return;
                            }
                            case ERROR_EXPANDING: {
                                hideRefreshProgress();
                                return;
                            }
                            default:
                                return;
                        }
                    }
                }
            }
        }
        
    }

}
