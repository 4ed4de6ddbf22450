/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the incoming Intent's action and reporting each outcome by local broadcast. Each step
 * records a PlaylistStatus both in the instance field and in private SharedPreferences, so the
 * static helpers such as getStatus and isLoading can read progress from any context. The last
 * playlist that was loaded or expanded is kept in a static field, and later expand and save
 * requests act on it, so they depend on an earlier successful load in the same process or on
 * setLoadedPlaylist. A cancel request is handled in onStartCommand on the main thread, where it
 * flags the loader and expander; the worker thread checks those flags after each load or expand
 * returns.
 */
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

public class Radio238101_PlaylistManager extends IntentService {

	//*************************************************************************************************
    //  S t a t i c   -   F i e l d s
    //*************************************************************************************************
	private final static String ACTION_PREFIX =
			"com.jaldelix.bestradioapp.Radio238101.PlaylistManager.";

	private final static String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	private final static String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	private final static String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private final static String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions start with ACTION_PREFIX, so a receiver can match all of them using
	 * getActionPrefix.
	 */
	private final static String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";

	private final static String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private final static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private final static String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a separate prefix that is not under ACTION_PREFIX, so take them from these
	 * constants rather than building them from the action prefix.
	 */
	private final static String EXTRA_PREFIX =
			"com.jaldelix.bestradioapp.PlaylistManager.extra.";

	private final static String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	private final static String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	final private static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	private final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	private final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less accepts a saved playlist of any age; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * setStatus writes this preferences file and getStatus reads it, which lets status be read
     * without a service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
    		"com.jaldelix.bestradioapp.Radio238101.PlaylistManager";

    private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS = "STATUS";

    
    //*************************************************************************************************
    //  S t a t i c   -   M e t h o d s
    //*************************************************************************************************
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service explicitly. A max age of 0 accepts any saved copy, so a
		// load started this way is never reported STALE.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio238101_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the enum name that
     * setStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
    	        context.getSharedPreferences(
    	        		PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(
						PLAYLIST_MANAGER_PREFERENCE_STATUS,
						PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@SuppressWarnings("unused")
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see the manager as
	 * busy under either check during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	


    //*************************************************************************************************
    //  F i e l d s
    //*************************************************************************************************
	private volatile boolean cancelled;	
	/**
	 * These are volatile because the worker thread assigns them and onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The field is static, so it outlives each service instance for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts copy it into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate. Every broadcast goes through this local manager, so only receivers
	 * inside the app get them.
	 */
	private LocalBroadcastManager broadcastManager;

    //*************************************************************************************************
    //  C o n s t r u c t o r s
    //*************************************************************************************************
	public Radio238101_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio238101_PlaylistManager");
	}

    //*************************************************************************************************
    //  O v e r r i d e s
    //*************************************************************************************************
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for its save, so the loader is cancelled only when
		// no save is in progress; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, which handles one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; for a null name, the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, because onStartCommand
					// can set these flags from the main thread during the load; a playlist that
					// did load is then dropped.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so a receiver that
								// calls getLoadedPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is saved first, so isLoading and isSaving both return true for the
				// whole expansion.
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and reads it once, so the whole expansion
				// works on one playlist even if the field is replaced.
				final Playlist loadedPlaylist =
							Radio238101_PlaylistManager.loadedPlaylist;
				final String playlistId =
						loadedPlaylist != null ? loadedPlaylist.id : null;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The caller must supply all four string-array resource ids; each extra
					// defaults to 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a filename that is not empty. A null filename
					// passes this test, so with the flag set, savePlaylist then broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is built from the id and folder only; description,
							// image and category are copied over below so the expanded playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.folder);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.image = loadedPlaylist.image;
								expander.category = loadedPlaylist.category;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// onStartCommand may cancel the expander from the main thread during expand,
					// so the result is checked for cancellation before it is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion, since
							// the local still refers to it.
							AudioService.onPlaylistExpanded(loadedPlaylist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// From here on, save requests and getLoadedPlaylist see the
								// expanded playlist.
								Radio238101_PlaylistManager.loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so its SAVED or error broadcast always comes second.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy. The cancel intent is still passed to super and reaches
		// onHandleIntent, which does nothing with it.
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
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    //*************************************************************************************************
    //  P r i v a t e   M e t h o d s
    //*************************************************************************************************
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: start 10,000,000 and timestamp 9,000,000 give an age of 1,000,000
					// ms, within one day (86,400,000), so the playlist is used. A timestamp later
					// than start gives a negative age, which is rejected unless maxAgeMillis is 0
					// or less.
					final long loadAge = start - loader.timestamp;
					final boolean canBeUsed = maxAgeMillis <= 0 ||
							(loadAge >= 0l && loadAge <= maxAgeMillis);
					if (canBeUsed) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified on the worker thread, before onHandleIntent
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and getStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString(
						PLAYLIST_MANAGER_PREFERENCE_STATUS, status.name());
	        	prefsEditor.commit();
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the loader field; onDestroy skips
	 * cancelling the loader while status is SAVING for this reason.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null until a load or expand succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
    }

}
