/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources, and saving it back to a file.
 * Results go out as local broadcasts, and each step also writes a status into SharedPreferences,
 * which the static helpers read from other components. The static currentPlaylist is shared state:
 * a successful load or expansion sets it, and expand and save both read it. Cancel requests are
 * handled in onStartCommand on the main thread, so they can flag the loader or expander while
 * onHandleIntent is still busy.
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

/**
 * Save, load and expand playlists on separate thread.
 *
 */
public class Radio238117_PlaylistManager extends IntentService {

	public static String getPrefix() { return "com.jaldelix.bestradioapp.Radio238117.PlaylistManager."; }
	
	private static final String PREFERENCES_NAME = "com.jaldelix.bestradioapp.Radio238117.PlaylistManager";
	
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio238117_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a load started through
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or change
	 * these while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio238117_PlaylistManager() {
		super("Radio238117_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Radio238117_PlaylistManager.this); 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 24 hours, which is 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 /*hours*/ * 60 /*mins*/ * 60 /*secs*/ * 1000 /*millisecs*/);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation can be flagged on the service, the loader or the expander, so all
				// three are checked before any result is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
			        // or ERROR_LOADING, as set inside loadPlaylist.
			        loadedIntent.putExtra(EXTRA_STATUS, status.name());
			        loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver that calls getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so the source stays fixed even if currentPlaylist is replaced
				// while the expansion runs.
				final Playlist expandOfPlaylist = currentPlaylist;
				if (expandOfPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept apart so the later error broadcasts can still name the source
				// playlist.
				final String expandOfPlaylistId = expandOfPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
				// instead of writing.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandOfPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Assigned to the shared field before expanding, so a cancel arriving from
						// onStartCommand or onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(expandOfPlaylist.id, expandOfPlaylist.folder);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander newExpander = expander;
							// Metadata is copied from the source so the expanded playlist keeps
							// its description, author, category and image.
							newExpander.description = expandOfPlaylist.description;
							newExpander.author = expandOfPlaylist.author;
							newExpander.category = expandOfPlaylist.category;
							newExpander.image = expandOfPlaylist.image;
							playlist = newExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandOfPlaylistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandOfPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the newly built one.
					AudioService.onPlaylistExpanded(expandOfPlaylist);
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread right after the broadcast, so the save
						// ends before the next queued intent starts.
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}			
		}
	}

	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. On cancel
	 * the status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		// Assigned to the shared field so a cancel can mark it while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// The current time is taken before loading, so the time the read takes does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or errored
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// The timestamp read from the file marks when the playlist was saved.
				long savedAt = loader.timestamp; 
				long age = now - savedAt;
				// With a 24-hour limit, a file saved 25 hours ago gives an age of 90,000,000 ms,
				// which is above 86,400,000, so it is STALE. A negative age, meaning the save time
				// is in the future, is also STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
					playlist = null;
				} else {
					playlist = loader.getPlaylist(this);
					newStatus = PlaylistStatus.FRESH;
					setStatus(newStatus);
					// AudioService is told only about a fresh playlist that was accepted.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
				playlist = null;
			} catch (IOException ioException) {
				ioException.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
				playlist = null;
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Any status other than SAVED is followed by an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Wraps the playlist in a loader and stores it in the shared field, where onDestroy looks
		// for it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			// Fail silently
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent saveIntent = new Intent();
			saveIntent.setAction(ACTION_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        saveIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(saveIntent);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not cut a write
		// short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads status when it builds its extra.
		status = newStatus;
		
		SharedPreferences storedValues = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storedValues != null) {
			SharedPreferences.Editor storedValuesEditor = storedValues.edit();
			if (storedValuesEditor != null) {
				storedValuesEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a call to getStoredStatus right after this
				// sees the new value.
				storedValuesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers find out which step failed from the status name, which must be set just before
        // this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storedValues = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storedValues != null && storedValues.contains("STATUS"))
		{
			// The stored string is a PlaylistStatus name written by setStatus, and valueOf turns
			// it back into the constant.
			status = PlaylistStatus.valueOf(storedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
