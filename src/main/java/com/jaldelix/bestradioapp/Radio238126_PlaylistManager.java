package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio238126_PlaylistManager extends IntentService {

	/**
	 * Load the playlist file specified by extras of the Intent.
	 */
	public static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.LOAD";
	
	/**
	 * Expand the preloaded playlist, then save the result if configured.
	 */
	public static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.EXPAND";
	
	/**
	 * Save the preloaded playlist in the file specified by extras of the Intent.
	 */
	public static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.SAVE";
	
	/**
	 * Cancel loading or expanding of playlist.
	 */	
	public static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.action.CANCEL";
	
	/**
	 * The playlist is loaded. The Intent extras contain the filename of the loaded playlist
	 * and the Id value of the Playlist object.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * The playlist is expanded. The Intent extras contain the Id value of the Playlist object.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * The playlist is saved. The Intent extras contain the filename of the saved playlist.
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The playlist is not loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * An error occurred.
	 */
	public static final String ACTION_ERROR = "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.broadcast.ERROR";

	/**
	 * The filename of the playlist file.
	 */
	public static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age of the playlist file.
	 * If not set, defaults to 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Id value of the Playlist object.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The status of loading or expanding of playlist. See {@link PlaylistStatus}
	 */
	public static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource id of the array of playlist files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource id of the array of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Resource id of the array of descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource id of the array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * If true, the playlist after expanding is saved again into the file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the rest of this service instance, so any later queued LOAD or
	 * EXPAND is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	// The last loaded or expanded playlist.
	private static Playlist loadedPlaylist;
	
	public Radio238126_PlaylistManager() {
		super("Radio238126_PlaylistManager");
	}
	
	/**
	 * The trailing dot is stripped to name the preferences file, e.g.
	 * "...Radio238126.PlaylistManager." becomes "...Radio238126.PlaylistManager".
	 */
	public static String getActionPrefix() {
		return "com.jaldelix.bestradioapp.Radio238126.PlaylistManager.";
	}
	
	/**
	 * The current status of Playlist loading (and expanding).
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The status is kept in SharedPreferences so it can be read outside the service. UNKNOWN
		// is returned if it was never written. A stored name that is not a PlaylistStatus constant
		// makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().replaceAll("[.]$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Creates an Intent to load a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio238126_PlaylistManager.ACTION_LOAD, null, context, Radio238126_PlaylistManager.class);
		loadIntent.putExtra(Radio238126_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist, so the file is parsed however old it
		// is.
		loadIntent.putExtra(Radio238126_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading because an expand replaces the loaded playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loads the playlist file and parses it, unless it is older than the given maximum age.
	 * 
	 * @param filename The name of the playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The age is measured from before the load, not after it.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// For example, with a max age of 86400000 and a file modified 25 hours ago, the
				// age is 90000000, so the result is STALE and null.
				long playlistAgeMillisec = now - loader.timestamp;
				// A negative age, from a modification time in the future, is also treated as
				// stale.
				if (maxAgeMillisec > 0 && (playlistAgeMillisec < 0 || playlistAgeMillisec > maxAgeMillisec)) {
					setStatus(PlaylistStatus.STALE);
					return null;
					
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before any broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// These paths return null, and the caller reports the status left here in the
				// NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the given playlist to the file and broadcasts it as saved.
	 * 
	 * @param playlist The Playlist object to save.
	 * @param filename The name of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(Radio238126_PlaylistManager.ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Radio238126_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every path that does not return early ends here, including IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("[.]$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()).commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio238126_PlaylistManager.ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers must call setStatus before broadcastError.
		errorIntent.putExtra(Radio238126_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Radio238126_PlaylistManager.EXTRA_FILENAME, filename);
		} 
		if (playlistId != null) {
			errorIntent.putExtra(Radio238126_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress can finish.
		if (this.status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @param intent In case of ACTION_LOAD it should contain the filename to load.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, the default when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive while loadPlaylist runs, so the flags are checked after
					// it returns.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers
								// calling getLoadedPlaylist get this playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// This takes a snapshot, so a setLoadedPlaylist call during expansion does not
				// change the source being expanded.
				final Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// These ids default to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so all four extras are required.
					int sourcesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;

					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
							if (expander != null) {
								String[] sources = resources.getStringArray(sourcesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = originalPlaylist.folder;
								expander.folder = originalPlaylist.folder;
								expander.folder = originalPlaylist.folder;
								playlist = expander.expand(sources, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion. The expanded one
					// is published through loadedPlaylist below.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (playlist != null) {
						Intent expandingFinishedIntent = new Intent();
						expandingFinishedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandingFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						expandingFinishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandingFinishedIntent);
					}
					// The save runs after the EXPANDED broadcast, and the status then moves to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever is currently loaded. If nothing is loaded, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
				
			} else if (Radio238126_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// onStartCommand will handle this ACTION.
			}
		}
	}
	
	/**
	 * Signaling onHandleIntent() to stop its work as soon as possible.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread straight away, while onHandleIntent may still be busy with
		// an earlier request. The intent is still passed to super, which queues it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
