/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist; expanding builds a new playlist from four
 * string-array resources with a PlaylistExpander; saving writes through a PlaylistLoader. Every
 * step is recorded by setStatus, both in the volatile status field and in private shared
 * preferences, which the static getStatus helpers read back so other components can poll progress.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which later expand and
 * save requests read. Cancel intents are acted on in onStartCommand, on the main thread, ahead of
 * the work queue.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jaldelix.bestradioapp.Playlist.PlaylistExpander;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238120_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager.";
    private static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PREFIX = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the status enum name; getStatus reads
     * the same key, so the two must stay in step.
     */
    private static final String SHARED_PREFS_NAME = "com.jaldelix.bestradioapp.Radio238120.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it lasts as long as the process and not just one service instance: a playlist
     * loaded by one request is still there for a later EXPAND or SAVE request.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, never cleared within an instance; a cancel also stops the service.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Creates an IntentService.  Invoked by the Android OS.
     */
    public Radio238120_PlaylistManager() {
	super("Radio238120_PlaylistManager");
    }

    public static String getActionPrefix() {
	return ACTION_PREFIX;
    }

    /**
     * Passing 0 as the maximum age turns off the staleness check in loadPlaylist, whereas an
     * intent without the extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
	Intent intent;
	intent = new Intent(ACTION_LOAD, null, context, Radio238120_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
	return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the data is
     * young enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
	Playlist playlist = null;
	loader = new PlaylistLoader();
	if (loader != null) {
	    try {
		// Taken before load, so age is measured from the start of loading rather than after the
		// file was read.
		final long now = System.currentTimeMillis();
		loader.load(this, filename);
		if (!loader.isCancelled() && !loader.hasFailed()) {
		    // Example: maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now gives age
		    // 90,000,000, above the limit, so STALE. A negative age (timestamp in the future) is
		    // also stale, and maxAge 0 or less skips the check.
		    long age = now - loader.timestamp;
		    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		    }
		} else if (loader.hasFailed()) {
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

    /**
     * Reads the stored status, so it works from any context without a running service, and returns
     * UNKNOWN when nothing was ever stored. The stored name is converted with valueOf, so it must
     * match a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS)) {
	    String enumName = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
	    playlistStatus = PlaylistStatus.valueOf(enumName);
	}
	return playlistStatus;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
	return (getStatus( contextWrapper ) == PlaylistStatus.EXPANDING);
    }

    /**
     * These predicates read the stored status, not the instance field, so they reflect whichever
     * service instance last wrote it.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper ) {
	PlaylistStatus status = getStatus( contextWrapper );
	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper ) {
	PlaylistStatus status = getStatus( contextWrapper );
	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
	super.onCreate();
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is not marked cancelled, so an in-progress save keeps
     * running. The expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
	if (status != PlaylistStatus.SAVING) {
	    if ((loader != null) && (loader.isRunning() || loader.isPending())) {
		loader.state = LoaderState.CANCELLED;
	    }
	}
	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	String playlistId = null;
	Playlist playlist = null;

	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing extra means a one-day limit: 24 * 60 * 60 * 1000 = 86,400,000 ms.
		// createLoadIntent always supplies 0, which means no limit.
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default time to live = 1 day
		// A null or empty filename fails at once with ERROR_LOADING. The error broadcast then
		// carries no filename extra when the name is null.
		if ((filename == null) || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		playlist = loadPlaylist(filename, maxAgeMillis);

		// Checked after loading because a cancel in onStartCommand only flips flags. The cancelled
		// status and error broadcast take priority, and any playlist returned here is neither
		// stored nor broadcast.
		if (cancelled || (((loader != null) && loader.isCancelled())) || (((expander != null) && expander.isCancelled()))) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		    return;
		}

		if (playlist != null) {
		    if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers of the broadcast can read it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		    }
		} else {
		    // Unlike the error broadcast, this one carries the filename and the reason in
		    // EXTRA_STATUS, so receivers can tell a stale file from a missing one.
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    localBroadcastManager.sendBroadcast(broadcastIntent);
		}

	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// A local copy, so the whole expansion works on one playlist even if currentPlaylist is
		// replaced meanwhile.
		final Playlist sourcePlaylist = currentPlaylist;
		if (sourcePlaylist != null) {
		    playlist = sourcePlaylist;
		    playlistId = playlist.id;
		    // Each id must name a string-array resource; the four arrays go to expand in files,
		    // titles, descriptions, track types order.
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Saving follows only when the flag is set and the filename is not empty. A null
		    // filename passes this test, but savePlaylist then ends in ERROR_SAVING.
		    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			playlist = null;
			return;
		    } else if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
			    // The expander gets the source playlist's id and folder, and is handed its author,
			    // description and image before expand runs.
			    expander = new PlaylistExpander(playlist.id, playlist.folder);
			    if (expander != null) {
				expander.author = playlist.author;
				expander.description = playlist.description;
				expander.description = playlist.description;
				expander.image = playlist.image;
				playlist = expander.expand(res.getStringArray(filesResId),
				    res.getStringArray(titlesResId),
				    res.getStringArray(descriptionsResId),
				    res.getStringArray(trackTypesResId)).build();
			    } else {
				playlist = null;
			    }
			} else {
			    playlist = null;
			}
		    }

		    // A cancel during expand is reported as CANCELLED_EXPANDING with the source id, even
		    // when build returned a playlist.
		    if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		    }

		    if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told about the source playlist, not the expanded one, before
			// currentPlaylist is replaced.
			AudioService.onPlaylistExpanded(sourcePlaylist);
			if (playlist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = playlist;
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			// The save runs inside this same request, so status moves from EXPANDED to SAVING and
			// then to SAVED or ERROR_SAVING, and any SAVED broadcast follows the EXPANDED one.
			if (saveAfterExpanding) {
			    savePlaylist(playlist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    // Nothing has been loaded yet, so expansion fails with an error broadcast carrying
		    // neither filename nor id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever currentPlaylist holds at this moment; a null playlist or filename ends in
		// ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancel requests are handled in onStartCommand
	    }
	}
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * loader or expander still busy inside onHandleIntent. The cancel intent is still passed on to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (loader != null) {
		loader.state = LoaderState.CANCELLED;
	    }
	    if (expander != null) {
		expander.cancel();
	    }
	    // Stopping leads to onDestroy, which repeats the cancellation for any loader or expander
	    // still unfinished.
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The PlaylistLoader wrapping the playlist is kept in the loader field while status is SAVING,
     * which is what onDestroy checks before cancelling. Every path that misses the SAVED broadcast
     * falls through to ERROR_SAVING: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new PlaylistLoader(playlist);
	    if (loader == null) {
		return;
	    }
	    try {
		loader.save(this, filename);

		setStatus(PlaylistStatus.SAVED);

		// Notify listeners that the playlist has been saved
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);

		// Returning skips the error path below, which is reached only when the guard fails or save
		// throws.
		return;
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Updates the field first, then commits synchronously, so the static getStatus readers see the
     * new value once this returns. broadcastError reads the field, so a status must be set before
     * an error is broadcast.
     */
    private void setStatus(final PlaylistStatus statusValue) {
	this.status = statusValue;
	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null) {
	    final SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(SHARED_PREFS_STATUS, statusValue.name());
		editor.commit();
	    }
	}
    }

    /**
     * Always includes the current status name. Filename and id extras are added only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
