/*
 * Runs a screen that shows one audio playlist in a RecyclerView and controls playback through a
 * bound AudioService. The playlist is either built once from four resource arrays or, when it can
 * be expanded, loaded, expanded and saved by the playlist manager service, which hands results
 * back through a static holder and a local broadcast. onStart binds the audio and cache services
 * and registers three local receivers, and onStop undoes all of it, so service references and
 * broadcasts are live only between those two calls. Every audio service broadcast is dropped
 * unless the service is holding this screen's playlist. Context menu entries set tones, share,
 * show track info or drive the download cache, and a background CacheSyncTask brings cache states
 * in line with files on disk each time the cache service connects.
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
 * The activity is its own click listener for the control buttons, and also the item and context
 * menu listener passed to the AudioListAdapter that updateAdapter creates.
 */
public class Radio238103 extends AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance, reset in onPause.
	 */
	private boolean retainedInstance;

	private static boolean enabled = true;

	/**
	 * Stays -1 until onCreate fills in the app name's resource id.
	 */
	int appNameResId = -1;

	/**
	 * code used to identify a particular permission request
	 */
	private int permissionRequestCode = -1;

	/**
	 * position of the track for which the permission was requested
	 */
	private int permissionRequestPosition = -1;

	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each mode change replaces the text of
	 * one toast instead of creating a new one.
	 */
	private Toast toast = null;

	/**
	 * Current playlist (initially from resources).
	 */
	private Playlist playlist;

	/**
	 * applyToolbarColor replaces this with the theme's text color or the swatch text color. The
	 * starting value stays only when -1 is passed and no toolbar theme attribute resolves.
	 */
	private int toolbarThemeColor = -1 ^ (1 << 29);
	private int toolbarTextColor = -1 ^ (1 << 29);
	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1, and used there as the
	 * background of the controls.
	 */
	private int toolbarColor;

	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds it.
	 */
	private boolean serviceBound = false;
	/**
	 * True while a bind request is outstanding. onStart binds only when both flags are false, so a
	 * second onStart without an onStop does not bind twice.
	 */
	private boolean serviceBinding = false;

	/**
	 * Checked both when building the context menu and when its item is chosen, so a tone action
	 * can't run while its flag is false.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationSoundAllowed = false;

	private boolean alarmSoundAllowed = false;

	private boolean shareAllowed = false;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuShown = false;

	/**
	 * Toggled by the blink timer to blink the time display
	 */
	private boolean timeVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it (dialog removal,
	 * showing track info) run on the UI thread, whichever thread posts them.
	 */
	private final Handler handler = new Handler();

	/**
	 * Filled from the default display's rotation in onCreate.
	 */
	private int screenRotation = -1;

	/**
	 * Track index to play as soon as the audio service is available
	 */
	private int autoPlayTrack = -1;

	/**
	 * Interface to service which plays back audio
	 */
	private AudioService audioService;

	/**
	 * Interface to service which caches audio locally
	 */
	private AudioCacheService audioCacheService;

	/**
	 * All three receivers are registered here, so they only receive broadcasts sent inside this
	 * app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Non-null exactly while registered: created in onStart, then unregistered and set to null in
	 * onStop. The same holds for the two receivers below.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set to null when the cache service disconnects.
	 */
	private AsyncInfoTask cacheListener;

	/**
	 * Whether we are connected to audio cache service
	 */
	private boolean cacheServiceBound = false;

	/**
	 * Used to ensure error message does not repeat for same bad html page
	 */
	volatile String lastBadHtml;

	/**
	 * A new task starts on each cache service connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * When {@link #showingTrackInfo} is true, this
	 * is its content.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the description ScrollView. onSaveInstanceState captures it while the
	 * dialog shows, and onPrepareDialog reapplies it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set when the track info entry is chosen and
	 * cleared by showTrackInfo or on failure. It is saved as a Parcelable so the fetch can start
	 * again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 is on screen. Its OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
	 * built once from resources. It is saved across recreation.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so every instance of this activity shares one reachability helper.
	 */
	private static AndromoActivity.ParentReachability sharedActivityHelper = new AndromoActivity.ParentReachability();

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

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Receives the results of the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Each playlist manager broadcast is matched by its action. LOADED and EXPANDED replace
		 * the playlist, NOT_LOADED starts an expand, and ERROR with ERROR_EXPANDING stops the
		 * refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist or holds one that is the same as the old playlist, which allows
				// the new playlist to be pushed to it below.
				boolean haveRunning = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// A loaded playlist takes the repeat and shuffle modes last set, whatever was stored
				// with it.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// The manager passes its result through a static holder, not the intent. When the
				// holder is null nothing is replaced and the spinner state is left as it was.
				Playlist loadedPlaylist = Radio238103_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and playback state into the new playlist
					// before the adapter shows it.
					syncServicePlaylist(playlist);

					updateAdapter();

					// Writes the playlist back with the repeat and shuffle modes merged in.
					savePlaylist();

					if (haveRunning)
					{
						// Update current track, but don't start playing
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Restarts the blinking time display when the service is paused on this
					// playlist, so a paused track still blinks after the reload.
					if (audioService != null
						&& isCurrentPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
				return;
			}

			if ("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no stored playlist to use, the playlist is rebuilt from the resource arrays
				// through an expand request, which also starts the refresh spinner.
				refreshPlaylist();
				return;
			}

			if ("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Works the same as the LOADED branch, but it does not save, because
				// refreshPlaylist asked the manager to save after expanding.
				boolean haveRunning = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist expandedPlaylist = Radio238103_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (haveRunning)
					{
						// Update current track, but don't start playing
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the holder is empty, so the spinner stops on every EXPANDED
				// broadcast.
				endRefresh();
				return;
			}

			// Only the ERROR action passes this test. PLAYLIST_SAVED needs no handling and falls
			// through to the end.
			if (!"com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that PlaylistStatus does
					// not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							endRefresh(); // Stop the rotation
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the state broadcasts of the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is dropped unless the service holds this screen's playlist, so controls
		 * shared between screens only follow their own playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isCurrentPlaylistActive())
				return;

			if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
				intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or does not name a PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						// Display new track name
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();

						// Reset seek bar and time
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Clears the title unless it already shows the no_track text, so a stopped
					// player leaves either no_track or an empty title.
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlink();

						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					// updatePlaybackUi also refreshes the time and restarts the one-second
					// progress ticker.
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlink();
						break;
					case Paused:
						updateControls(false);
						startBlink();
						break;
					default:
						break;
				}

				// Every state change redraws all rows so that they show the service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// SEEK_POSITION is formatted by TimeFormatter for the time text and, when present,
			// moves the seek bar. A missing extra reads as 0.
			if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}

				int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}

			if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes no_track. A non-empty text is blanked while the
				// service is stopped and the title shows something other than no_track. For
				// example, with the service stopped and the title "Song", new text "Next" gives
				// "".
				if (newText != null && newText.length() != 0)
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}
				else
					newText = getString(R.string.no_track);

				setTitleText(newText);
				return;
			}

			// TRACK_CHANGED is filtered for but does nothing here. Only ERROR shows its message,
			// and only when one is present.
			if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
				&& "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	/**
	 * Receives the results of the ringtone service; the messages
	 * themselves are shown elsewhere.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// -----------------------------
	// Context menu
	// -----------------------------

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry stores the track position as its item id and the action as its group id,
		// which onContextItemSelected reads back. An invalid position gives an empty menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				// Track info is offered only when the position resolves to an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Can't set ringtone if no phone capability (Wifi-only device)
			if (ringtoneAllowed && isPhoneCapable())
			{
				// Group ids 1, 2 and 3 are the tone kinds that setToneIfPermitted maps to
				// ringtone, notification and alarm.
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids: 1-3 set a tone, 4 share, 6 track info,
	 * 11-19 cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track position, so the item goes to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Stores the item and opens progress dialog 3. onPrepareDialog starts the fetch for
		// trackInfoItem, and showTrackInfo later swaps in dialog 2.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					track.type.isLiveStream();
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// For tone groups 1 to 3, with permission to write settings the tone is set (after a
			// storage permission check). Otherwise the user is asked to allow it, and the answer
			// comes back through onActivityResult with code 50.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setToneIfPermitted(1, itemId);
					else
						requestWriteSettings(1, itemId);
					return true;
				}
				break;
			case 2:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						setToneIfPermitted(2, itemId);
					else
						requestWriteSettings(2, itemId);
					return true;
				}
				break;
			case 3:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						setToneIfPermitted(3, itemId);
					else
						requestWriteSettings(3, itemId);
					return true;
				}
				break;
			// The share text comes from buildNowPlayingText. An empty result falls back to
			// listening_to with the app name. A missing playlist or item shows a toast and nothing
			// is shared.
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							String message = buildNowPlayingText(track);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			// Download then play. A play intent for this track and playlist is wrapped in a
			// PendingIntent and given to the cache service, either directly when bound or inside a
			// DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. Otherwise, with flags 0,
						// the system would return an earlier PendingIntent matching the same
						// action and component, along with its old extras.
						int requestCode = RequestCodes.next();
						String title = track.title;

						Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
								Radio238103_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
						}
						// Adds a PendingIntent that loads this screen's saved playlist file, so
						// the audio service can request that load itself.
						Intent loadIntent = Radio238103_PlaylistManager.createLoadIntent(this, "Radio238103_playlist.json");
						playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// If the system returns no PendingIntent, the user is told and nothing is
						// downloaded.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null)
						{
							audioCacheService.startDownload(track.uri, false, true, service);
						}
						else
						{
							Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio238103");
						return true;
					}
				}
				break;
			// Download only. It uses the bound cache service, or else a DOWNLOAD intent with
			// AUTOPLAY false. Live streams and items that can't be downloaded are refused.
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(track.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the group just ends as handled.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			// Groups 14 and 15 both play the track at the entry's position.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio238103");
				return true;
			// Pause acts only on the service's current track of this same playlist. Any other
			// position changes nothing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			// Resets the track's stored progress to 0, stopping playback first when it is the
			// service's current track. Without a bound cache service only that current-track case
			// changes anything.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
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
			// Deletes the cached file, directly when the cache service is bound and otherwise
			// through a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				// Groups outside 1 to 4 that matched no case go to the superclass. A disabled
				// group 1 to 4 stops here.
				if (groupId < 1 || groupId > 4)
					return super.onContextItemSelected(item);
				break;
		}
		// Reached after any break, so declined actions in groups 1 to 4 and 11 to 19 still report
		// the item as consumed.
		return true;
	}

	private static String getEventName()
	{
		// Builds "Radio" + "_" + "event" and lowercases it, which gives "radio_event".
		StringBuilder b = new StringBuilder();

		String prefix = "Radio";

		b.append(prefix);
		b.append("_");
		b.append("event");

		return b.toString().toLowerCase();
	}

	private void savePlaylist()
	{
		// The playlist is put into the manager's static holder before the SAVE intent is started,
		// so the service finds it there when it handles the request.
		Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.SAVE", null, this,
				Radio238103_PlaylistManager.class);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238103_playlist.json");

		Radio238103_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// maxAgeMillis travels as MAX_AGE_MILLISECS. onCreate passes one day, or 0 while a track
		// info dialog is being restored, and onRestart passes one day.
		Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.LOAD", null, this,
				Radio238103_PlaylistManager.class);
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238103_playlist.json");

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void refreshPlaylist()
	{
		// The holder is seeded with a playlist built from the expander's settings alone. The
		// manager is then asked to fill it from the four resource arrays and save it. The spinner
		// runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio238103_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio238103/radio_playlist_813003_740234_238103";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		// The class name is the playlist id, the same id onCreate gives the playlist it builds
		// from resources.
		expander.id = getClass().getName();

		// Place in temporary storage so the audio service will see updates
		Radio238103_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238103_track_files);

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238103_track_titles);

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio238103_track_descriptions);

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238103_track_types);

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238103_playlist.json");

		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		beginRefresh();
	}

	/**
	 * The adapter is created on the first call, and later calls only swap its playlist. The list
	 * then scrolls to the index savePlaybackPosition stored, and pending auto-play is handled.
	 */
	private void updateAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238103));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// listIndex defaults to 0, so the first visit starts at the top.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			// A track named by the launch intent wins over autoPlayOnStart. Either one plays only
			// when the service is stopped, or paused on a different playlist.
			if (autoPlayTrack >= 0)
			{
				boolean sameAsPlaylistServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAsPlaylistServicePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// Cleared even when nothing was played, so the intent's track is tried only once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
					return;

				boolean sameAsPlaylistServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylistServicePlaylist))
				{
					playTrack(0);
				}
			}

			// Consumed by the first call that has a bound service, so later reloads don't start
			// playback again.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Shared preferences holding the shuffle and repeat modes
	 */
	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by key, unlike the activity-private getPreferences file
		// that savePlaybackPosition uses.
		return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the shuffle mode saved under PLAYLIST_MODE, falling back to the playlist,
	 * the audio service and then {@link Playlist.ShuffleMode#SEQUENTIAL}.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		// A stored name that isn't a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

	/**
	 * Returns the repeat mode saved under REPEAT_MODE, or {@link Playlist.RepeatMode#OFF}.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		// A stored name that isn't a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void savePlaybackPosition()
	{
		// Stores the first fully visible row for updateAdapter's scroll restore, using 0 when no
		// row is fully visible. It also stores the playlist's playback state and current index.
		// Nothing is saved before the layout manager exists.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
			if (savedPrefs != null)
			{
				SharedPreferences.Editor ed = savedPrefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Indicates if the current playlist is the one the audio service is using.
	 *
	 * @return true - audio service exists and its playlist matches the current playlist
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 - returns true.
	 * API 23 and up - true if this package may write system settings.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23. Below that, writing settings needs no
		// runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * true on phones, false on wifi-only tablets.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE rules the
		// device out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void beginRefresh()
	{
		// When the refresh item already exists its spinner shows at once. Otherwise the flag asks
		// onCreateOptionsMenu to call here again once it finds the item.
		boolean start;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			start = false;
		}
		else
			start = true; // Attempt to start when menu created

		startProgressWhenReady = start;
	}

	private void endRefresh()
	{
		// Removes the spinner and clears the deferred start, so a menu created later shows no
		// spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	private void resetProgress()
	{
		// The seek bar is looked up when it is missing, and a layout without one still gets its
		// time reset.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlink()
	{
		// Does nothing until blinkTimer exists. Each tick of the timer flips the time view's
		// visibility.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinking and leaves the time visible
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && timeView != null)
		{
			// Forces the time visible after stopping, because the last tick may have left it
			// INVISIBLE.
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	// -----------------------------
	// Menus
	// -----------------------------

	private boolean needRefreshAction;

	/**
	 * Null while no menu exists or refresh is hidden. beginRefresh and endRefresh swap its action
	 * view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when a refresh begins before the menu exists. It is saved across recreation so the
	 * spinner can still appear.
	 */
	private boolean startProgressWhenReady;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with a black share icon when share is shown, and
		// removed from the menu otherwise.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A refresh that started before
		// the menu existed gets its spinner here.
		if (needRefreshAction)
		{
			MenuItem item;
			item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;

			if (startProgressWhenReady)
			{
				beginRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument overload finishes the menu and decides the return value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave handled false, so they are also offered to the superclass, which
		// decides what is returned.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// The repeat items count as handled only when a playlist exists. Without one they
				// fall to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Always shows no_current_track and never scrolls.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:

				// The scroll position is saved first so that the reloaded list can go back to it.
				savePlaybackPosition();

				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio238103");

				String detail = null;
				Analytics.trackEvent("Radio", "Refresh", detail);

				handled = true;
				break;
			case R.id.share:
				String message = "";
				// Uses the service's now-playing text and shareable uri while it is active, and
				// otherwise the playlist's current item. For example, now-playing "Song" with a
				// shareable item gives listening_to("Song"), a space and the item's uri.
				if (audioService != null && audioService.isActive())
				{
					// Current track
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (message.length() > 0)
							message += " ";

						// Append URL
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildNowPlayingText already wraps its text in listening_to.
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				// When neither source gave text, the app's name is shared through listening_to.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled && super.onOptionsItemSelected(item))
			return true;

		return handled;
	}

	// -----------------------------
	// App events
	// -----------------------------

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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettings. The result code is ignored and canWrite is
		// checked again. On success the stored tone request resumes, which may still ask for
		// storage permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestPosition != -1)
					setToneIfPermitted(permissionRequestCode, permissionRequestPosition);
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Taken before anything below can register a receiver, since onStart uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio238103_activity_title);

		// Replace placeholder in main layout with the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the stub first, so that the button lookups below can find
		// them.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated view keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set up click listeners
		if (playButton == null)
		{
			// Each button is looked up only if not yet known, and a layout that lacks one is
			// skipped.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size, so
		// it can skip a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A fresh instance has -1 here, so this runs on every onCreate.
		if (appNameResId == -1)
			appNameResId = AppUtils.getDefaultIndex(this);

		// True when a track info dialog was showing or being prepared
		boolean trackInfoPending;

		// Restores the track info fields, status text and menu flags that onSaveInstanceState
		// wrote.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch still running at save time also counts as pending, which sets the age passed
			// to loadPlaylist below to 0.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			// The spinner and refresh menu state are carried over, so a recreated activity shows
			// the same toolbar.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		boolean fromNotification;
		if (intent != null)
		{
			// AutoPlayTrack names a track for updateAdapter or onServiceConnected to play once. -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		// Start playing when first inserting the view
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no new request is sent. Its broadcast
		// will deliver the playlist, and only the menu and spinner state are set here.
		if (!Radio238103_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio238103_track_types,
					R.array.Radio238103_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true; // Creates menu item

				// A one-day maximum age for the stored playlist.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L); // One day
			}
			else
			{
				// A playlist that can't be expanded is built straight from the resource arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio238103/radio_playlist_813003_740234_238103";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio238103_track_files,
						R.array.Radio238103_track_titles,
						R.array.Radio238103_track_descriptions,
						R.array.Radio238103_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleModeOrDefault();
				resourceExpander.repeatMode = getRepeatModeOrDefault();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				updateAdapter();
			}
		}
		else
		{
			// On recreation needRefreshAction and playlistExpandable were already restored. Only a
			// fresh start works them out again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio238103_track_types,
						R.array.Radio238103_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner for an expand already running, which the EXPANDED broadcast will
			// later stop.
			if (Radio238103_PlaylistManager.isExpanding(this))
			{
				beginRefresh();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create and place an AdView on the screen
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay can return null, which leaves screenRotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's text color. onToolbarSwatchReady later applies the
		// swatch's color.
		applyToolbarColor(-1); // Use toolbar theme if available
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// showDialog caches created dialogs, so content is filled in onPrepareDialog on each show,
		// and removeDialog forces a fresh one next time.
		switch (id) {

		case 2:
			// Track info
			LayoutInflater li = LayoutInflater.from(this);
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

			return alertDialog;

		case 3: {

			// Get track info
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			// Cancel task
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface v)
				{
					// Cancels the fetch and forgets the item, so no track info dialog appears
					// later and the item is not saved.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;

						// Removed rather than dismissed, so that the next track info request
						// creates a new progress dialog.
						removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 only while showingTrackInfo is set. An empty title shows
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				// The artist, album, year, stream and description sections below follow one rule:
				// the heading, divider line and text are VISIBLE only for a non-empty value,
				// otherwise GONE.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to previous position once the layout is ready
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {

			// The fetch depends on the item type: live streams read stream metadata (skipped for a
			// page that already failed), assets read the packaged file, and all other items are
			// read remotely. Each path ends in showTrackInfo or removes the dialog.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem == null)
			{
				// The removal is posted, so it runs after this preparation returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			if (audioItem.type.isLiveStream())
			{
				// A uri equal to lastBadHtml is not asked again.
				if (isNewHtml(audioItem.uri))
				{
					trackInfoItem = audioItem;
					StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
						@Override
						public void onMetadata(TrackMetadata metadata) {
							// Remember the page so its error is not shown again
							if (metadata == null || metadata == TrackMetadata.empty())
								lastBadHtml = audioItem.uri;
							showTrackInfo(audioItem, metadata, null);
						}
					});
					trackInfoTask = task;
					task.execute(audioItem.uri);
					return;
				}

				// For a page already known to be bad, the dialog opens at once with empty
				// metadata.
				showTrackInfo(audioItem, TrackMetadata.empty(), null);
				return;
			}

			// Kept so that a recreation during the fetch can start it again.
			trackInfoItem = audioItem;
			MetadataCallback completion = new MetadataCallback() {
				@Override
				public void onTrackInfo(TrackInfo trackInfo) {
					showTrackInfo(audioItem, TrackMetadata.empty(), trackInfo);
				}
			};

			if (audioItem.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(completion);
				trackInfoTask = task;
				try {
					String sourceUri = audioItem.uri;
					// With a folder F and uri "a.mp3" the asset path becomes "F/a.mp3". An empty
					// folder leaves the uri as it is.
					String folder = playlist != null ? playlist.folder : "Radio238103/radio_playlist_813003_740234_238103";
					if (folder != null && !"".equals(folder))
						sourceUri = folder + "/" + sourceUri;
					// openFd throws IOException for an asset it can't open as a file descriptor,
					// for example a missing one.
					task.execute(getAssets().openFd(sourceUri));
					return;
				}
				catch (IOException e) {
					// A failed open clears the fetch state and removes the progress dialog without
					// showing any info.
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}

					return;
				}
			}

			// Items that are neither live nor assets are fetched by uri, and the same callback
			// shows the result.
			RemoteTrackInfoTask task = new RemoteTrackInfoTask(completion);
			trackInfoTask = task;
			task.execute(audioItem.uri);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Non-null only while a fetch is running, so onCreate can tell that one was pending.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is captured only while the dialog shows. Otherwise no value is saved and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

		// Save status text
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		switch (requestCode)
		{
			// permissionRequestPosition holds the track position. Request codes 1, 2 and 3 map to tone
			// types 1, 2 and 4, as in setToneIfPermitted.
			case 1:
				// A cancelled request gives an empty grantResults, which is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// Cleared for every request code, granted or not, so a later request starts clean.
		this.permissionRequestCode = -1;
		this.permissionRequestPosition = -1;
	}

	@Override
	protected void onDestroy()
	{
		// The task is cancelled so its callback can't show a dialog for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on each pause, so the scroll position and current track are saved before the screen
		// can be left.
		savePlaybackPosition();
		// Cleared so that a pause after a configuration change doesn't keep the earlier mark.
		retainedInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only for expandable playlists. If the manager last finished an expand, it expands again.
		// If it last saved, the file is loaded with a one-day age. Other statuses do nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio238103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onStart()
	{
		super.onStart();

		// Runs before binding, so the mode is current when the service connects.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The START intent binds with BIND_AUTO_CREATE, which creates the service if it is not
		// running.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;

			Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START",
					null, this, AudioService.class);

			// The player type value 3 set here is also the one set on the service after each
			// playlist change.
			intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// The filter holds the five audio service actions that AudioServiceReceiver handles.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
			filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the controls up to date straight away when the service is already connected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// The playlist is saved only when the manager is neither saving nor expanding, so it
		// doesn't overwrite work in progress.
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Radio238103_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stops the cache sync before the cache service is unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed or a pending binding is unbound. serviceBinding is cleared with it so the
		// next onStart binds again.
		if (serviceBound || this.serviceBinding)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			this.serviceBinding = false;
		}
		// Unbound without checking, as onStart binds it each time.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;


		// Unregistering the receivers stops the audio service and playlist manager broadcasts from
		// reaching a stopped screen.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		// Stops the one-second ticker that updatePlaybackUi posts on timeView.
		if (timeView != null)
		{
			timeView.removeCallbacks(progressTicker);
		}
		// Null views are looked up again on next use. A null titleView also lets updatePlaybackUi
		// set the title from the service.
		titleView = null;

		seekBar = null;

		// Any spinner left running is cleared when the screen stops.
		endRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch, so the controls keep their background.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		// Even without a swatch, the text color is applied. A textColor of -1 falls back to the
		// toolbar theme.
		applyToolbarColor(textColor);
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

	@Override
	public void onDelayedAdLoad()
	{
		// Called after the first ad load was put off, so the content ad is placed here.
		super.onDelayedAdLoad();

		// Create and place an AdView on the screen
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// -----------------------------
	// Helper methods
	// -----------------------------

	/**
	 * Colors the controls with the given color, or with the toolbar theme's
	 * color when -1 is passed.
	 */
	private void applyToolbarColor(int color)
	{
		// With -1, the toolbar theme's text color is used when the theme attribute resolves.
		// Otherwise the previous toolbarThemeColor stays. Any other value is used as given.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.toolbarThemeColor = color;
			}
		}
		else
		{
			this.toolbarThemeColor = color;
		}

		// toolbarTextColor is the theme's accent color, with toolbarThemeColor as the fallback.
		toolbarTextColor = this.toolbarThemeColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarThemeColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
		// same color.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.toolbarThemeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.toolbarThemeColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isNewHtml(String uri)
	{
		// A null uri never counts as new, so a stream with no uri skips the metadata fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName)
	{
		// The path comes from the cache service, so without a bound service every file counts as
		// missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Puts the given playlist into the audio service, keeping the service's
	 * current track when its playlist matches.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service with no playlist is simply
		// given the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.ensureInitialized();

				// Both callers have set the playlist field to newPlaylist before this call. When
				// the service's playlist equals it, only the playback state is copied.
				if (!oldPlaylist.isEqualTo(playlist))
				{
					// A service holding an unrelated playlist is left untouched and is not given
					// the new one.
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;

					// The service's current track is carried over. Its old index is used if it
					// still points at the current item, otherwise the item is looked up in
					// newPlaylist, then its uri. For example, the old index is 3 but the current
					// item is at 5 in newPlaylist, which gives index 5.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem oldCurrentItem = audioService.getCurrentItem();
						if (oldCurrentItem != null)
						{
							index = newPlaylist.indexOf(oldCurrentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(oldCurrentItem.uri);
							}
						}
						else
							index = -1;
					}
					// An index of -1 or one out of range leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes the service's playback state, so the list shows the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}

			// The player type is set after the playlist, as on every other path that gives the
			// service a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Without metadata the title is the item title alone and the stream section is empty. Artist,
	 * album and year are the file's tags, and are cleared when there are none.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo trackInfo)
	{
		// With metadata, an item titled "Station" playing "Tune" gets the title "Station", two
		// line separators, then "Tune". The stream section holds five lines: online or offline,
		// current and unique listeners, peak, maximum and bitrate.
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
		trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
		trackInfoYear = trackInfo != null ? trackInfo.year : "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata,
			final TrackInfo trackInfo)
	{
		// Cleared first, so onSaveInstanceState no longer saves a fetch that has finished.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before dialog 2 is filled and shown. The
					// scroll resets to the top for the new item.
					removeDialog(3);
					setTrackInfo(audioItem, metadata, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// lastBadHtml is set before this runs when a stream gave no metadata, so such
					// a stream is logged as "Invalid 7.html".
					Analytics.trackEvent("Radio", "Show Track Info",
							isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * The mode goes onto this screen's playlist and the service's playlist, and is saved under
	 * PLAYLIST_MODE, which getShuffleModeOrDefault reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String positiveText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (localPlaylist != null)
			localPlaylist.shuffleMode = shuffleMode;

		// Save preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor data = prefs.edit();
			if (data != null)
			{
				data.putString("PLAYLIST_MODE", shuffleMode.name());
				data.commit();
			}
		}

		// A toast appears only for the indicator buttons. The menu passes null.
		if (positiveText != null && positiveText.length() > 0)
			showToast(positiveText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String positiveText)
	{
		// The repeat mode reaches the service through its setter. It is saved under REPEAT_MODE
		// for getRepeatModeOrDefault.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor data = prefs.edit();
			if (data != null)
			{
				data.putString("REPEAT_MODE", repeatMode.name());
				data.commit();
			}
		}

		if (positiveText != null && positiveText.length() > 0)
			showToast(positiveText);
	}

	/**
	 * Empty or null messages are ignored. Otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which. A back-press cancel goes to
	 * cancelListener.
	 */
	private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows the pause button while the current playlist is playing,
	 * otherwise the play button.
	 */
	private void updateControls(boolean playing)
	{
		// The pause button shows only while playing and the service holds this playlist. For
		// example, playing another screen's playlist still shows the play button here.
		boolean show;

		if (!playing || !isCurrentPlaylistActive())
			show = false;
		else
			show = true;

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets a tone once storage access is granted, asking for it first if needed.
	 */
	private void setToneIfPermitted(int code, int position)
	{
		// Stored first because the rationale dialog and onRequestPermissionsResult both read these
		// fields later.
		this.permissionRequestCode = code;
		this.permissionRequestPosition = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, the request is made only after the user
			// confirms. Declining or cancelling clears the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirm(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio238103.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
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
				return;
			}
			// The stored code becomes the request code, and onRequestPermissionsResult maps it
			// back to the tone kind.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
			return;
		}

		// With storage permission already granted, codes 1, 2 and 3 set the ringtone, notification
		// or alarm tone at once. Any other code does nothing.
		switch (code)
		{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared only on the direct path. While a permission request is open the values stay
		// until its answer arrives.
		this.permissionRequestCode = -1;
		this.permissionRequestPosition = -1;
	}

	/**
	 * The stored code and position survive the trip to the system settings screen and are resumed
	 * in onActivityResult.
	 */
	private void requestWriteSettings(final int code, final int position)
	{
		this.permissionRequestCode = code;
		this.permissionRequestPosition = position;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener
			= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The package uri opens the write-settings screen for this app alone,
							// and its result comes back with code 50.
							Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageIntent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
							startActivityForResult(manageIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestPosition = -1;
							break;
					}
				}
			};

		showConfirm(message, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		});
	}

	/**
	 * Starts the ringtone service for the track at the given position.
	 *
	 * @param ringtoneType 1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and phone capability for ringtones. Each failure shows its own toast and stops.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone. Notification and alarm tones are
					// allowed on Wi-Fi-only devices.
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private String getToneTypeName(int ringtoneType)
	{
		int resId;
		// Types other than ringtone, notification and alarm throw IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	// -----------------------------
	// Audio service
	// -----------------------------

	/**
	 * Service connection to AudioService used for binding the player
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Only the bound flag is cleared. The audioService reference stays set until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder rawBinder)
		{
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			// Set controls to correct state based on the track info
			// it currently has (if any)
			updatePlaybackUi();

			if (audioService != null
				&& isCurrentPlaylistActive()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist that is the same as this one keeps it,
				// and this screen takes it over along with its current track and state. A
				// non-empty unrelated playlist is left alone. A missing or empty one is replaced
				// with this screen's playlist.
				if (oldPlaylist != null && oldPlaylist.size() != 0)
				{
					if (playlist.isSameAs(oldPlaylist))
					{
						// Keep the service's playlist
						playlist = oldPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track from the launch intent wins, and both auto-play requests are cleared, so
				// updateAdapter won't play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;

					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart)
				{
					// Track 0 plays only when the service is stopped, or paused on another
					// playlist. Otherwise the running playback continues.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);

					autoPlayOnStart = false;
				}
			}
		}
	};

	/**
	 * Service connection to AudioCacheService
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder rawBinder)
		{
			// The binder carries a reference to the service instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio238103_cache.dat");
			// Each connection starts a new sync task bound to this activity. The task reads the
			// activity's fields on its background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio238103.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clears only the flags. The audioCacheService reference stays set.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Updates title, time and play/pause buttons from the audio service
	 * when it is playing the current playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null
			&& isCurrentPlaylistActive())
		{
			if (audioService.isActive())
			{
				// The title is taken from the service only when titleView is null, which happens
				// after playTrack or onStop. Otherwise status text set by broadcasts stays.
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int seekTime = audioService.getPosition();
				// A position of -1 shows "0:00".
				setTimeText(seekTime != -1 ? TimeFormatter.format(seekTime) : "0:00");

				if (audioService.isPlaying() && timeView != null)
				{
					// Removed before posting, so only one ticker is ever queued on timeView.
					timeView.removeCallbacks(progressTicker);
					timeView.postDelayed(progressTicker, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	// -----------------------------
	// UI
	// -----------------------------

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio238103");
	}

	@Override
	public void onClick(View v) {

		if (v != null)
		{
			int id = v.getId();

			// Pushes this playlist to the service on every press and plays its current index, or
			// index 0 when no playlist exists.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio238103");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist it moves to the previous track. Otherwise
				// only the local current index moves and the rows redraw.
				if (isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				// Mirrors previous: the service advances when it holds this playlist, otherwise
				// the local playlist advances in MANUAL mode.
				if (isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode rather
				// than the playlist's.
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode mode = getRepeatModeOrDefault();

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
				// each.
				switch (mode)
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
			}
		}
	}

	private void setTimeText(String value)
	{
		// Looked up on first use, so onStop only needs to null it.
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		// Can be null on application exit
		if (timeView != null)
			timeView.setText(value);
	}

	/**
	 * Starts playback of the given track of the current playlist.
	 */
	private void playTrack(int trackIndex)
	{
		// The index is set before the item is read from the adapter. Without an adapter item or a
		// service, only the playlist's current index changes.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// RecyclerView may have no adapter yet, in which case nothing is played.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null
				&& audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Setting titleView to null lets updatePlaybackUi write the new track's title.
			titleView = null;

			// When not bound, the same play intent is used to bind, and updating the UI is left to
			// onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
	 * album "B" and year "1999" give "Song (B, 1999)". Shareable items get a space and the uri
	 * appended. Without a title the uri alone is used, and a non-empty result is wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Stays empty when the item is null or has neither title nor uri, and then the method
		// returns "".
		String trackTitleOnly = "";

		if (item != null) {

			String titleString = item.title;

			if (titleString != null && titleString.length() > 0) {

				String artistString = item.artist;
				String albumString = item.album;
				String yearString = item.year;

				boolean hasArtist = artistString != null && artistString.length() > 0;
				boolean hasAlbum = albumString != null && albumString.length() > 0;
				boolean hasYear = yearString != null && yearString.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = titleString + " (";
					// Artist "A" and album "B" with no year give "Song (A, B)". A year of "1999"
					// alone gives "Song (1999)".
					if (hasArtist) {
						details += artistString;

						if (hasAlbum) {
							details += ", " + albumString;
						}

						if (hasYear) {
							details += ", " + yearString;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details += yearString;
						}
					}
					else {
						details += albumString;

						if (hasYear) {
							details += ", " + yearString;
						}
					}

					titleString = details + ")";
				}

				if (item.hasShareableUri()) {
					// A shareable item adds a space and its uri after the title.
					trackTitleOnly = (titleString.length() > 0 ? titleString + " " : titleString) + item.uri;
				}
				else {
					trackTitleOnly = titleString;
				}

			} else if (item.uri != null && item.uri.length() > 0) {
				trackTitleOnly = item.uri;
			}
		}

		// Only a non-empty result is wrapped, so callers can test for "" to pick a fallback.
		return trackTitleOnly.length() > 0 ? getString(R.string.listening_to, trackTitleOnly) : "";
	}

	/**
	 * Remembers the status text and shows it as the track title.
	 */
	private void setTitleText(String value)
	{
		// statusText is saved across recreation and compared against no_track by the stop
		// handling.
		statusText = value;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
			titleView.setText(value);
	}

	/**
	 * Set in onCreate for a fresh launch not opened from the notification. The first call with a
	 * bound service consumes it.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Found lazily and set to null in onStop.
	 */
	private SeekBar seekBar;

	/**
	 * Found lazily by setTimeText. The ticker, blink timer and stopBlink use it only when it is
	 * non-null.
	 */
	private TextView timeView;

	/**
	 * Null means not yet looked up, and updatePlaybackUi then also refreshes the title from the
	 * service.
	 */
	private TextView titleView;

	/**
	 * The last title text, written by setTitleText even when no title view exists.
	 */
	private String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Each tick shows or hides the time according to timeVisible and then flips it, so the time
	 * alternates while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {

			// Blink position
			if (timeView != null) {
				timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}});

	/**
	 * Updates the time and, when present, the seek bar from the service's position. It reposts
	 * itself every second while playing, on the seek bar if one exists, otherwise on timeView.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null)
			{
				// A position of -1 is passed to the seek bar as given, and the time shows "0:00".
				if (seekBar != null) {
					int seekTime = audioService.getPosition();
					if (seekTime != -1) {
						seekBar.setProgress(seekTime);
						setTimeText(TimeFormatter.format(seekTime));
					}
					else {
						seekBar.setProgress(seekTime);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
					return;
				}

				int seekTime = audioService.getPosition();
				if (seekTime != -1) {
					setTimeText(TimeFormatter.format(seekTime));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeView.postDelayed(progressTicker, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio238103_activity_title);
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cached files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute. The task reads this activity's playlist and services from its
		 * background thread.
		 */
		Radio238103 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Copied once, so the loop works on the same playlist and service even if the fields
			// change.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// A queued download is retried only while a network connection is present.
				boolean online = NetworkState.isConnected();

				if (audioService != null)
				{
					boolean haveRunningPlaylist = playlist.isSameAs(audioService.getPlaylist());

					// When the service holds another playlist, AudioItem.empty stands in for the
					// running item, so no item here counts as current.
					AudioItem runningAudioItem = haveRunningPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem == null)
							continue;

						String fileName = audioItem.uri;

						boolean currentFileName = audioItem.isSameAs(runningAudioItem);

						// Only tracks the cache service already tracks get their flag and state
						// reconciled.
						if (activity.audioCacheService.isTracked(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

							// A flag needs the cached file. Flagged items lose the flag without it, and
							// downloaded items gain it when the file is there or drop back to NONE.
							if (cacheItem.pinned)

							{
								if (!activity.cachedFileExists(cacheItem.fileName))
								{
									// Flagged but the file is gone
									activity.audioCacheService.setFlag(fileName, false);

									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fileName, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Retry queued downloads now that we are online
							CacheItem.CacheState cacheState = cacheItem.state;
							if (online && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Live streams and items that can't be downloaded stay queued.
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!haveRunningPlaylist || !currentFileName))
							{
								// A PLAYING or STREAMING mark on any track that isn't the
								// service's running one becomes STOPPED.
								activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);

								changed = true;
							}
						}

						// The running track takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A service in any other state leaves
						// it unchanged.
						if (haveRunningPlaylist && currentFileName)
						{
							CacheItem.CacheState cacheState;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!audioService.isPaused())
									continue;
								cacheState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setStatus(fileName, cacheState);

							changed = true;
						}
					}
				}
				else
				{
					// Without an audio service only the flag and file reconciliation runs.
					// Playback states are not touched.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem == null)
							continue;

						String fileName = audioItem.uri;

						if (activity.audioCacheService.isTracked(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

							// A flagged item whose file is still there needs no change. A flagged
							// item without its file loses the flag.
							if (cacheItem.pinned)

							{
								if (activity.cachedFileExists(cacheItem.fileName))
									continue;

								activity.audioCacheService.setFlag(fileName, false);
							}
							else
							{
								// Only DOWNLOADED items are checked. The flag is set when the file
								// exists, and the state drops to NONE when it doesn't.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setFlag(fileName, true);
								else
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Autoboxed to Boolean for onPostExecute. It is true when any cache state or flag was
			// written.
			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean changed = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list as it is. Otherwise every row
			// redraws.
			if (!isCancelled() && changed && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
