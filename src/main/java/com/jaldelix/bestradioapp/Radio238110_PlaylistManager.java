/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The current step is held in the volatile
 * status field and mirrored into a private SharedPreferences file, so other components can query
 * it through readStatus without talking to the service. Cancel requests are acted on in
 * onStartCommand on the main thread. There they flag the service and the active loader or expander
 * while an earlier request is still being handled. A successful load or expand stores its result
 * in the static loadedPlaylist, which expand and save then work from.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238110_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.jaldelix.bestradioapp.Radio238110.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Every broadcast below is sent with one of these actions and CATEGORY_DEFAULT, and receivers
	 * match on both.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Zero or negative disables the age check. When the extra is absent, LOAD uses one day: 24 *
	 * 3600 * 1000 = 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * EXPAND passes each of these four resource ids to getStringArray, so all four must name real
	 * string-array resources. A missing extra becomes id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Drops the trailing dot of ACTION_PREFIX to form the preferences file name.
	 */
	private static final String PREFERENCES_FILE =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, and read from the main thread so a cancel or onDestroy can
	 * reach the loader currently in use.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is visible to other classes through the
	 * getter and setter.
	 */
	private static Playlist loadedPlaylist;

	// Constructors

	public Radio238110_PlaylistManager() {
		super("Radio238110_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio238110_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Getter for the playlist loaded by this service

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent. onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because that method processes intents one
			// at a time and would only see CANCEL after the running request had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is marked cancelled by writing its state field directly.
				if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping leads to onDestroy, which also cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		// The intent is still queued, so onHandleIntent later receives CANCEL and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one created in savePlaylist, and it is left alone so a
		// write in progress is not cut off.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isPending() || fileLoader.isRunning())
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return Radio238110_PlaylistManager.ACTION_PREFIX;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, which stays as last written by setStatus even when no service
		// instance is running.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * The field is updated first, then the preference is written with commit, which completes
	 * synchronously before this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs =
				this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a null or empty name
				// moves straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisec =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				// A result is reported only if nothing counts as cancelled: not the service flag,
				// the loader, or any expander this instance holds.
				if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						}
					} else {
						// Without cancellation, a null playlist is sent with whatever status
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				} else {
					// Cancellation overrides any status the load reached.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The source is the playlist stored by the last successful load or expand, or by
				// setLoadedPlaylist.
				Playlist playlistSource = loadedPlaylist;
				String playlistSourceId = null;
				if (playlistSource != null) {
					playlistSourceId = playlistSource.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filenameParam = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. If the flag is set, savePlaylist then rejects
				// the null name and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filenameParam)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Cancellation is checked before any resource arrays are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistSource.id);
					return;
				} else if (playlistSource != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The new expander takes the source's id and folder, and its description,
						// author and image are copied from the source.
						expander = new Playlist.PlaylistExpander(playlistSource.id,
								playlistSource.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlistSource.description;
							expander.description = playlistSource.description;
							expander.author = playlistSource.author;
							expander.image = playlistSource.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that reaches the expander during expand wins, even if expand returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistSourceId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(playlistSource);
					if (playlist != null) broadcastExpanded(playlist);
					// The save runs after the PLAYLIST_EXPANDED broadcast, so listeners see it
					// before PLAYLIST_SAVED or a save error.
					if (saveAfterExpanding) savePlaylist(playlist, filenameParam);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistSourceId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds. A null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			} else {
				// unknown action - ignore
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before load, so the time spent reading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long fileAge = now - fileLoader.timestamp;
					// Example: with the one-day limit, a file stamped 90,000,000 ms before now is
					// STALE. A timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillisec <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisec)) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader with the saving loader, while status is SAVING, makes onDestroy
			// skip cancelling it.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saved) {
				broadcastSaved(filename);
				return;
			}
		}
		// Reached when an argument is null or empty, or when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSaved);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent playlistLoaded = new Intent();
		playlistLoaded.setAction(PLAYLIST_LOADED);
		playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the broadcast so receivers that call getLoadedPlaylist get this playlist.
		loadedPlaylist = playlist;
		playlistLoaded.putExtra(EXTRA_FILENAME, filename);
		playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(playlistLoaded);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent playlistExpanded = new Intent();
		playlistExpanded.setAction(PLAYLIST_EXPANDED);
		playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(playlistExpanded);
	}
		
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work from.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
