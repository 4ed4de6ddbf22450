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
 * The activity is its own click, item-click and context-menu listener, so onCreate registers this
 * on the control buttons and refreshPlaylistAdapter passes this to the AudioListAdapter
 * constructor.
 */
public class Radio238112 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean featureEnabled = true;

	/**
	 * Static, so every instance shares one reachability checker; isParentReachable queries it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	// Analytics values
	private static String getAnalyticsEventName()  {
		// Lower-casing "Radio" and appending the suffix gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Id for the dialog that shows the collected track info; onCreateDialog builds it and
	 * onPrepareDialog fills it from the trackInfo fields.
	 */
	private static final int DIALOG_TRACKINFO = 2;

	/**
	 * Id for the indeterminate progress dialog; preparing it is what starts the metadata fetch for
	 * gettingTrackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACKINFO = 3;

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" and restored in onCreate, and
	 * compared with the no_track string so a stop clears only real titles.
	 */
	private String statusText;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean audioCacheBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A fresh task is created each time the cache service connects and is cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
	 * by onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the dialog's content: setTrackInfo or the tag callback fill them,
	 * onPrepareDialog reads them, and each one survives recreation through the saved state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACKINFO), read by
	 * onPrepareDialog, and cleared when a result arrives or the progress dialog is cancelled.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose metadata came back null or empty; isNewInvalidHtml returns
	 * false for it, so that stream is not queried again. It is volatile so a write made on another
	 * thread is seen by later reads.
	 */
	volatile String lastInvalidInfoHtml;

	/**
	 * True when the resource arrays describe a playlist that goes through the PlaylistManager; it
	 * decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Set only on a fresh start that did not come from a notification; whichever of
	 * onServiceConnected or refreshPlaylistAdapter first finds both the playlist and the service
	 * consumes it.
	 */
	private boolean autoPlayPending;

	private boolean configChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and null when the refresh item was removed; the
	 * animation methods test it before touching the menu.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; it is set together with
	 * playlistIsExpandable in onCreate.
	 */
	private boolean needRefreshAction;

	/**
	 * True from showing the info dialog until its OK or cancel; onCreate reads the saved value to
	 * load the saved playlist with age 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's own instance in onServiceConnected or by the manager's
	 * instance in PlaylistManagerReceiver, so other code should not hold on to an old reference.
	 */
	private Playlist playlist;

	private AsyncInfoTask cacheQueryTask;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Starts at -1 and is filled by AppUtils.getDefaultIndex in onCreate; AppUtils.getAppName uses
	 * it for the fallback share text.
	 */
	int appNameResId = -1;

	/**
	 * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and, in
	 * pendingRequestExtra, the track position; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingRequestExtra = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Default text and accent colour until applyToolbarTheme writes values from the theme or the
	 * toolbar swatch.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;

	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true only between onServiceConnected and the disconnect or onStop;
	 * serviceStarting marks a bind sent but not yet connected, so onStart does not bind twice and
	 * onStop still unbinds.
	 */
	private boolean serviceBound = false;

	private boolean serviceStarting = false;

	/**
	 * These flags decide which context menu entries appear and which handlers act; all four start
	 * false, and with those values onCreateContextMenu adds only the track info entry.
	 */
	private boolean canSetRingtone = false;

	private boolean canSetNotificationSound = false;

	private boolean canSetAlarmSound = false;

	private boolean canShare = false;

	private boolean showShareAction = false;

	/**
	 * Toggled on each blink tick; because it starts false, the first tick hides the time view.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so posts run on the UI thread; background callbacks use it to
	 * touch dialogs and fields.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track position from the launch intent's "AutoPlayTrack" extra, or -1; it is reset to -1 once
	 * a start has been attempted.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the service and this screen once the bind completes, then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Set before updatePlaybackUi so that later playTrack calls take the bound branch
			// instead of binding again.
			serviceBound = true;
			// Initialize the playback UI
			updatePlaybackUi();
			// When the service is paused on this playlist the blinker is stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null)
					timeBlinker.stop();
			}
			// Connect our playlist and the service
			if (playlist != null && audioService != null) {
				// Three cases: the service has no playlist, so it takes ours; it has the same
				// content, so we adopt its instance and its current index and state; it plays
				// other content, so it is left untouched.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// No previous playlist, just set it
					audioService.setPlaylist(playlist);
					// 3 is the player type that each playback path in this activity passes to the
					// service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(svcPlaylist)) {
					// The service playlist is the same content, so reuse its instance
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// The adapter must be moved to the adopted instance too, or its rows would
					// show the replaced copy.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}
				// An explicit track from the intent wins and plays whatever the service was doing;
				// both auto-play markers are then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// The default auto-play starts track 0 only when the service is stopped, or is
					// paused on a different playlist, so a stream that is already playing is not
					// cut off.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connects the cache service, points it at its data files and then reconciles the cache with
	 * the playlist in the background.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// The files are set before the sync task starts, because the task reads cache entries
			// through this service.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio238112_cache.dat");
			// An AsyncTask can execute only once, so a new one is built for each connection; the
			// activity reference is set before execute so doInBackground can read it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio238112.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Dropping the cache service also drops cacheQueryTask.
			cacheQueryTask = null;
		}
	};

	// Blinks the current time display
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// For example, with timeBlinkVisible false the view goes INVISIBLE and the flag
				// flips to true, so the next tick shows it again.
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the time once and then reposts itself every 1000 ms while the
	 * service plays; once playback stops or pauses the chain ends by itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getPosition();
					// A position of -1 means the service has none yet, so the display shows
					// "0:00".
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setTimeText(TimeFormatter.format(seconds));
					}
					else {
						seekBar.setProgress(seconds);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// Without a seek bar the ticks are posted on the time view instead, the same
					// view whose callbacks onStop removes.
					int seconds = audioService.getPosition();
					if (seconds != -1)
						setTimeText(TimeFormatter.format(seconds));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share line for an item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", a shareable URI is then appended after a space, and the whole
	 * is formatted through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				nowPlayingText = title;
				// Only the parts that are present are joined with ", "; the parentheses appear
				// only when at least one part is present.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else {
				// With neither title nor URL the text is empty, and so is the result.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// An empty result lets callers swap in the app-name fallback instead of sharing an empty
		// sentence.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * requestCode doubles as the permission request code, so onRequestPermissionsResult can map 1,
	 * 2 and 3 back to the sound type; the position is kept in pendingRequestExtra for that
	 * callback.
	 */
	private void requestStoragePermissionThenSetRingtone(int requestCode, int trackPosition) {
		// Remember the request for checking after permission is granted
		pendingRequestCode = requestCode;
		pendingRequestExtra = trackPosition;
		// There are three outcomes: permission missing with a rationale due (explain first),
		// missing without one (ask directly), or already granted (act now).
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Tell the user you need to ask for permission and send them back if they decline
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask the user to grant permissions
										ActivityCompat.requestPermissions(Radio238112.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									// The negative button reaches here, since showPermissionDialog
									// uses one listener for both buttons.
									default:
										// Clean up pending request stuff
										pendingRequestCode = -1;
										pendingRequestExtra = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Clean up pending request stuff
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
							}
						});
			} else {
				// No decision has been made, just ask them
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Permission is already granted, get going
			switch (requestCode) {
				// Maps the request codes to RingtoneManager types: 1 ringtone, 2 notification, 3
				// alarm.
				case 1:
					startSetRingtoneService(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear the remembered request after using it
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * The PlaylistManager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes the receiver expand from resources; maxAge is DAY_IN_MILLIS (86,400,000 ms) or 0.
	 */
	private void loadSavedPlaylist(long maxAge) {
		// Start the PlaylistManager to load the previously saved playlist
		Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.action.LOAD", null,
				this, Radio238112_PlaylistManager.class);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238112_playlist.json");
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch markers at once so a later save does not store a finished fetch, then does
	 * all dialog work in a post on uiHandler, because the caller may be a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACKINFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					// When the fetch came back empty, onMetadata has already set
					// lastInvalidInfoHtml to this URI, so isNewInvalidHtml is false and the
					// "Invalid" label is sent.
					String action7CacheHit = isNewInvalidHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", action7CacheHit);
				}
			});
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's instance, which may be a different
	 * object, then saves the enum name so getShuffleMode can valueOf it back.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleMode reads the new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service is updated through setRepeatMode rather than by writing its playlist, and the
	 * name is saved under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Fills the track info fields from the item and the stream metadata
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Null metadata, or the object returned by TrackMetadata.empty() compared by reference,
		// leaves only the item title and no stream block.
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String crlf = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle += crlf + crlf + metadata.getSongTitle();
			// A non-zero status reads as online; the five status lines are joined by separators,
			// with none after the bitrate line.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// The stream path has no tag data, so these are cleared and onPrepareDialog hides their
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by buttonId; back or an outside
	 * tap goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
							  DialogInterface.OnClickListener listener,
							  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service is on this playlist, so audio from another screen
		// still shows the play button here.
		if (playing && isPlayingThisPlaylist()) {
			// Hide the play button, show the pause button
			if (playButton == null)
				playButton = (ImageButton) this.findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton) this.findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else {
			// Hide the pause button, show the play button
			if (playButton == null)
				playButton = (ImageButton) this.findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton) this.findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves the name through the cache service's path; it is false when the cache service is
	 * not bound or the name is null or empty. CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * True for any non-null URI other than the last one whose stream metadata came back empty; a
	 * null URI gives false.
	 */
	private boolean isNewInvalidHtml(String url) {
		return (url != null && !url.equals(lastInvalidInfoHtml));
	}

	/**
	 * Shows the write-settings request; OK opens this package's system settings page with request
	 * code 50, and onActivityResult then resumes the remembered request.
	 */
	private void showBackgroundToast(int requestCode, int trackPosition) {
		// Remember the request for checking after permission is granted
		pendingRequestCode = requestCode;
		pendingRequestExtra = trackPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
								startActivityForResult(intent, 50);
								break;
							default:
								// Clean up pending request stuff
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Clean up pending request stuff
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				});
	}

	// Hands the new playlist to the service, keeping the current track when the service plays the same content
	private void synchPlaylistCaches(Playlist newPlaylist) {
		// When the service already holds our current playlist (isEqualTo), only the state is
		// copied; when it plays other content the method returns without touching the service;
		// when the content is the same the current index is moved across.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service index is kept only if it still points at the service's current
					// item; otherwise the item is looked up in the new playlist, first as an item
					// and then by URI.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or an out-of-range one leaves the new playlist's own current
					// index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied so the new instance shows the same play, pause or stop
				// status as the one it replaces.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 means the theme's toolbar text colour is used; if the theme has no toolbar
	 * style, the previous toolbarTextColor stays.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			// Fallback - take the text color from the toolbar theme
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				toolbarTextColor = textColor;
			}
		}
		else
			toolbarTextColor = textColor;
		// The accent falls back to the text colour and is then taken from the toolbar theme when
		// one resolves.
		toolbarAccentColor = toolbarTextColor;
		int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), toolbarTextColor);
		}
		// Play and Pause buttons
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarTextColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(toolbarTextColor);
		}
		ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
		if (stopButtonView != null) {
			stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startSetRingtoneService(int trackPosition, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid position, not a live
		// stream, and telephony only for the ringtone type; each failure shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream can't be set as a sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs telephony
					if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Start the ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The item, the playlist folder and the sound type are all the service needs
					// to locate and register the file.
					intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String timeString) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	/**
	 * Sets the local current index first so the service receives the playlist already pointing at
	 * the track; the item is read from the adapter, so adapter positions must match playlist
	 * positions.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Build the play intent
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// Start the service
			intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes the next updatePlaybackUi fetch the now-playing title again,
			// since it sets the title only when this view is null.
			trackTitleView = null;
			// Without a bound connection the same play intent is used to bind, and
			// onServiceConnected then updates the UI.
			if (!serviceBound) {
				// AudioService is not bound yet
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update UI to reflect new status
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		// Remembered so the title can be restored after recreation and compared in the Stopped
		// handler.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound); break;
			default:
				// Callers pass only the three RingtoneManager types checked above; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Publishes a playlist template with the folder, modes and id as the manager's current
	 * playlist, then asks the manager to fill it from the resource arrays and save it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio238112_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio238112/radio_playlist_813003_740234_238112";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The template is set before the intent is sent, so the manager finds it when it handles
		// the EXPAND action.
		Radio238112_PlaylistManager.setCurrentPlaylist(builder.build());
		// Intent extras contain the resource ID's for the tracks
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238112_track_files);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238112_track_titles);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238112_track_descriptions);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238112_track_types);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238112_playlist.json"); // Filename
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save after expanding
		// Start the PlaylistManager to expand the playlist
		startService(intent);
		// We're expanding the playlist, start the progress UI
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll row and runs any auto-play that was waiting for the playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238112));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Reposition the list to the saved scroll position
		SharedPreferences preferencesPlayer = getPreferences(MODE_PRIVATE);
		if (preferencesPlayer != null) {
			// Reads the row saved by savePlaybackState; with no saved value it scrolls to 0.
			int listIndex = preferencesPlayer.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Playlist is prepared, start playing if requested
		if (playlist != null && audioService != null) {
			// Unlike onServiceConnected, the explicit track here starts only when the service is
			// stopped or paused on other content.
			if (autoPlayTrack >= 0) {
				boolean synchronizedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Nothing was requested, so return without touching autoPlayPending.
				if (!autoPlayPending) {
					return;
				}
				boolean synchronizedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the getPreferences
	 * file that holds scroll and playback state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority: saved preference, then our playlist, then the service, then SEQUENTIAL; a saved
	 * name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Falls back to OFF when nothing is saved.
		return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void savePlaybackState() {
		// Save the playlist index for the first visible item in the RecyclerView
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example during a layout change, so 0 is stored
			// instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					// Save the index of the top visible item
					editor.putInt("listIndex", listIndex);
					// Save the playback state and current track
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						// Saved together with the scroll row in one commit.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares by content with isSameAs, so a separate instance of the same list still counts.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no
		// telephony.
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Replaces the refresh icon with the progress layout; without the item the request is
			// deferred to onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true; // Start the progress UI when the refresh action appears
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false; // Clear this setting
	}

	private void updatePlaybackUi() {
		// Check whether the service is already playing this playlist
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// Get the current playback title
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				// Get the current playback time
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				// Update the time position once a second while playing
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps a single chain of one-second ticks when this
					// is called repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			// Hide the play button, show the pause button if we're playing
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the static setter, and the SAVE intent only carries the
	 * file name.
	 */
	private void savePlaylist() {
		// Start the PlaylistManager to save the current playlist
		Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.action.SAVE", null,
				this, Radio238112_PlaylistManager.class);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238112_playlist.json"); // Filename parameter
		Radio238112_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 from a row with no adapter position, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio238112");
	}

	/**
	 * The group id encodes the action and the item id the row position; onContextItemSelected
	 * reads both back. Group 6 is track info, and 1 to 4 are ringtone, notification sound, alarm
	 * sound and share.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as the flag, matching the check in
			// startSetRingtoneService.
			if (canSetRingtone && isTelephonyAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio238112_activity_title);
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
		// 50 is the request code used when showBackgroundToast opens the write-settings screen.
		if (requestCode == 50) {
			// Returning from the write settings screen
			if (canWriteSettings()) {
				// If the grant was given, the remembered request continues to the storage
				// permission step; if not, it is dropped.
				if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
					requestStoragePermissionThenSetRingtone(pendingRequestCode, pendingRequestExtra);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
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
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play sends the playlist's current index, or 0 without a playlist, plus the player type,
		// and hands the playlist to the service first.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio238112");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist it moves the track; otherwise only the local
			// index moves and the list is redrawn to show it.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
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
		int itemId = item.getItemId();
		// The item id carries the row position, so -1 means the item did not come from this list's
		// menu.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only stores the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACKINFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Without the write-settings grant the request goes to the settings dialog first,
				// and onActivityResult continues it later; the storage permission is asked only
				// after that.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSetRingtone(1, itemId);
						return true;
					}
					showBackgroundToast(1, itemId);
					return true;
				}
				return true;
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSetRingtone(2, itemId);
						return true;
					}
					showBackgroundToast(2, itemId);
					return true;
				}
				return true;
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSetRingtone(3, itemId);
						return true;
					}
					showBackgroundToast(3, itemId);
					return true;
				}
				return true;
			case 4:
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// An empty share line falls back to the listening_to text with the app
							// name.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				return true;
			// Builds a PendingIntent that plays the item once its download ends and gives it
			// either to the bound cache service or to a DOWNLOAD intent.
			case 11:
				// Download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents from matching each
						// other or earlier ones.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
								Radio238112_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
						}
						// Lets the play intent reload the saved playlist, for example when the
						// service has to start without this activity.
						Intent loadIntent = Radio238112_PlaylistManager.buildLoadIntent(this, "Radio238112_playlist.json");
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent nothing can start playback, so the download is
						// not started.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio238112");
						return true;
					}
				}
				return true;
			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// When the cache service is bound it downloads directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY false starts it.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; otherwise nothing happens and true is
				// still returned.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio238112");
				return true;
			case 16:
				// Pause and stop act only when that row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// A track that is playing is stopped before its cached progress is reset to 0;
					// another track only has its progress reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// Stop the current track before removing its cached file
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					// The list is redrawn so the row shows the reset state.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Bound cache service first; otherwise a DELETE intent carries the URI to
						// the service.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: views first, then saved state, then the playlist source, because
		// setTrackTitle and refreshPlaylistAdapter need the views in place.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio238112_activity_title);
		// Inflate the playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflating yields no view, the stub is hidden so it takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control button is found once and gets this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows keep a fixed size, so content changes do not re-measure the RecyclerView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A saved dialog, or a fetch that was still running, both count as track info pending,
			// and that changes the playlist load age below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastInvalidInfoHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Recreation and notification launches do not auto-play.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// If the manager is already loading, its broadcast will deliver the playlist; otherwise an
		// expandable playlist is loaded from its saved file, and any other one is built from
		// resources here.
		if (!Radio238112_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio238112_track_types,
					R.array.Radio238112_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Reload a fresh copy unless track info is being shown
				loadSavedPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio238112/radio_playlist_813003_740234_238112";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio238112_track_files,
						R.array.Radio238112_track_titles,
						R.array.Radio238112_track_descriptions,
						R.array.Radio238112_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// The playlist exists now, so the adapter can be filled at once, and auto-play may
				// start if the service is already bound.
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a load, expandability is computed here because no saved
				// value exists.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio238112_track_types,
						R.array.Radio238112_track_files);
			}
			// Restarts the spinner for an expansion that is still running.
			if (Radio238112_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 selects the theme colour until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACKINFO:
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int buttonId) {
								// OK and cancel both clear the flag so a later save does not
								// restore the dialog.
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
			case DIALOG_GETTING_TRACKINFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Stop fetching the track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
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
		// The share item is kept as an action only when showShareAction is set; otherwise it is
		// removed from the menu.
		if (showShareAction) {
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
		// The refresh item is kept only for expandable playlists, and any deferred animation
		// starts once it exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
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
		// Cancels a fetch still running so its callback does not show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (timeBlinker != null) {
			timeBlinker.stop();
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
				// The scroll row is saved first, so the refreshed adapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio238112");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items act only with a playlist; without one they go to the
				// superclass.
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
				String text = "";
				// With active playback the share line is built from the service's now-playing
				// text, skipping no_track, plus a shareable URI; otherwise from the playlist's
				// current item.
				if (audioService != null && audioService.isActive()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// These apply the mode and leave handled false, so the superclass also receives the
			// item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll row and state even if the process is killed while in the
		// background.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			// Each of the five sections is shown only when its text is non-empty, and its heading,
			// divider and text are hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// the method returns here because description is the last section.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACKINFO) {
			final AudioItem infoItem = gettingTrackInfoItem;
			if (infoItem != null) {
				// Live streams query the stream server unless this URI already came back empty, in
				// which case empty info is shown at once.
				if (infoItem.type.isLiveStream()) {
					if (isNewInvalidHtml(infoItem.uri)) {
						// Query the stream server for its metadata
						gettingTrackInfoItem = infoItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								// A null or empty answer marks this URI so the next request skips
								// the query.
								if (metadata == null || metadata == TrackMetadata.empty())
									lastInvalidInfoHtml = infoItem.uri;
								showTrackInfo(infoItem, metadata);
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(infoItem.uri);
						return;
					}
					showTrackInfo(infoItem, TrackMetadata.empty());
					return;
				}
				// Files are read for tags instead: assets through AssetInfoTask, anything else
				// through RemoteTrackInfoTask, both reporting to the same callback.
				gettingTrackInfoItem = infoItem;
				// The title is the item's. Artist, album and year are taken as given, or left
				// blank when the file could not be read.
				MetadataCallback tagInfoListener = new MetadataCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// A null TrackInfo leaves artist, album and year null, and their dialog
						// sections are then hidden.
						final String artist = trackInfo != null ? trackInfo.artist : null;
						final String album = trackInfo != null ? trackInfo.album : null;
						final String year = trackInfo != null ? trackInfo.year : null;
						// The markers are cleared before posting, so a save before the post runs
						// does not restart a finished fetch.
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACKINFO);
									trackInfoTitle = infoItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = infoItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACKINFO);
								}
							});
						}
					}
				};
				if (infoItem.isAsset()) {
					// Read the tags of a bundled asset
					AssetInfoTask assetTask = new AssetInfoTask(tagInfoListener);
					trackInfoTask = assetTask;
					try {
						String url = infoItem.uri;
						String folder = playlist != null ? playlist.folder : "Radio238112/radio_playlist_813003_740234_238112";
						// For example, folder F and URI "a.mp3" give "F/a.mp3"; an empty or null
						// folder leaves the URI as it is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the dialog still appears, with empty
						// info.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(infoItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(tagInfoListener);
				trackInfoTask = urlTask;
				urlTask.execute(infoItem.uri);
				return;
			}
			// With no item there is nothing to fetch, so the progress dialog is removed.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACKINFO);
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
		switch (requestCode) {
			case 1:
				// The granted case uses the remembered position; a denial does nothing beyond the
				// reset below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the remembered request
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, the manager's last status decides the work: EXPANDED expands
		// again, SAVED reloads a copy up to one day old.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio238112_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// A configuration change is occurring
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is running, and onCreate treats its presence as
		// track info pending.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastInvalidInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered once per start; onStop unregisters it and sets it to null so
		// the next onStart registers it again.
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
			IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the controls up to date in case the service was already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when no load is running, so an unfinished playlist is not written over the
		// saved one.
		if (playlistIsExpandable && !Radio238112_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds also when the bind is still in progress, because bindService was already called.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(audioCacheServiceConnection);
		audioCacheBound = false;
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
		if (timeCurrentView != null) {
			// Stops the one-second time ticks while the screen is not visible.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Nulling the title view makes updatePlaybackUi fetch the title again after the restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A -1 background leaves the controls' colour unchanged, and a -1 text colour falls back
		// to the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
			}
			else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(actionString)) {
			}
		}
	}

	/**
	 * Handles the PlaylistManager results: a loaded or expanded playlist replaces ours, a missing
	 * saved file triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
				boolean syncPlaylist = false;
				// Decided before playlist is replaced, so it checks whether the service held no
				// playlist or held the previous one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					syncPlaylist = true;
				}
				// A loaded playlist gets the modes from getRepeatMode and getShuffleMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Radio238112_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchPlaylistCaches(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved back at once.
					savePlaylist();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null)
							timeBlinker.stop();
					}
				}
			}
			else if ("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
				expandPlaylist();
			}
			else if ("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
				// Update the adapter to show the expanded playlist
				boolean syncPlaylist = false;
				// The same sync rule as for a loaded playlist, but the expanded one is not saved
				// here because the EXPAND intent asked the manager to save it.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					syncPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Radio238112_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchPlaylistCaches(playlist);
					refreshPlaylistAdapter();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop the download progress UI
				stopRefreshAnimation();
			}
			else if ("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
			}
			else if ("com.jaldelix.bestradioapp.Radio238112.PlaylistManager.broadcast.ERROR".equals(actionString)) {
				String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Stop the download progress UI
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			// Broadcasts about another screen's playlist are ignored, so they do not change this
			// screen's controls.
			if (!isPlayingThisPlaylist()) {
				// The current playlist is not playing, so no feedback on the broadcast information
				return;
			}
			if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(actionString)) {
				// Get the new playback state from the intent
				String stateString = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
				intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
				// Expects the STATE extra to hold a PlaybackState name, since valueOf rejects null
				// and unknown names.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button at once, before audio starts.
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Reset the SeekBar UI immediately
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// Reset the SeekBar
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.stop();
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after any state change so they show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(actionString)) {
				if (seekBar != null) {
					// A missing extra counts as position 0, which is shown as TimeFormatter's text
					// for 0.
					int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
				else {
					int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
				String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a text that arrives after a stop is cleared
				// instead, unless the title already shows no_track.
				if (text != null && text.length() != 0) {
					// Clear the title once the stream is stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = Radio238112.this.getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(actionString)) {
			}
			else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(actionString)) {
				// The service's error message replaces the title.
				String message = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback, off the UI
	 * thread; it returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio238112 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean stateChanged = false;
			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					// The AudioService is bound
					boolean samePlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
					// When the service plays other content, AudioItem.empty() is used as the
					// current item, and samePlaylist is false, which keeps the playing-status
					// branch from running.
					AudioItem currentItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					int playlistSize = currentPlaylist.size();
					// Checks for cancellation on each item so onStop can end the loop early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A pinned entry keeps its pin only with the file present. A downloaded
							// entry is pinned when the file is there, and otherwise
							// reset to NONE so it can be downloaded again.
							if (cacheItem.pinned) {
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									// The file does not exist, remove the "pinned" flag
									activity.audioCacheService.setFlag(fromUri, false);
									stateChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else {
									// The file does not exist, so it can be downloaded again
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								stateChanged = true;
							}
							CacheItem.CacheState oldState = cacheItem.state;
							// Queued entries start downloading only while NetworkState allows
							// downloads and the item is a downloadable file, not a live stream.
							if (isOnline && oldState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isCurrent)) {
								// The item is no longer playing
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								// Entries marked PLAYING or STREAMING that are no longer the
								// current track become STOPPED.
								stateChanged = true;
							}
						}
						// The current track's status is set from the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused.
						if (samePlaylist && isCurrent) {
							if (currentService.isPlaying()) {
								activity.audioCacheService.setStatus(fromUri, currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								stateChanged = true;
							}
							else if (currentService.isPaused()) {
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								stateChanged = true;
							}
						}
					}
				}
				else {
					// The AudioService is not bound
					int playlistSize = currentPlaylist.size();
					// Without the audio service only the pins and the DOWNLOADED state are checked
					// against the files.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						if (activity.audioCacheService.isTracked(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.pinned) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setFlag(fromUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							stateChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Autoboxed into the Boolean that onPostExecute unboxes.
			return stateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean stateChanged = (Boolean) result;
			// Runs on the UI thread; a cancelled task or a run with no change leaves the list as
			// it is.
			if (!isCancelled() && stateChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
