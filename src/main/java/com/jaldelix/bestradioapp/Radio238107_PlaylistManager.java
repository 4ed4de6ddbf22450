/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the job by action and calls
 * loadPlaylist, the inline expansion step or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which also writes it to shared preferences so the static getStatus and is*
 * helpers can read it from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save jobs read. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the volatile loader, expander and cancelled
 * fields that the worker thread checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio238107_PlaylistManager extends IntentService {

	/**
	 * Prefix for actions and broadcast names; extras use EXTRA_PREFIX instead, which lacks the
	 * Radio238107 segment, so receivers must read extras with that key form.
	 */
	private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238107.PlaylistManager.";

	/**
	 * Action for loading a single playlist
	 * 
	 * extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS
	 * 
	 * Note: if the playlist is older than MAX_AGE_MILLISECS then it won't be
	 * loaded
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Acted on in onStartCommand rather than in the worker queue, so it can interrupt a job that
	 * is already running.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Expands currentPlaylist from four string-array resource ids in the extras, and can save the
	 * result to EXTRA_FILENAME.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Broadcast sent when the selected playlist has been loaded.
	 * 
	 * extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME
	 */
	public static final String BROADCAST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent in case of errors
	 * 
	 * extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Broadcast sent when a playlist could not be loaded from local storage
	 * 
	 * extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME
	 */
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when the expanded playlist is ready
	 * 
	 * extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID
	 */
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when the playlist has been saved to local storage
	 */
	public static final String BROADCAST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Last status passed to setStatus; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so later load and expand jobs in this service
	 * instance report themselves as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save so the cancel paths reach the loader currently in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it is shared by service instances and outside callers; it lives only in memory
	 * and starts as null in a new process.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio238107_PlaylistManager() {
		super("Radio238107_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without an age
	 * limit
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio238107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled or fails, or when the file is missing or stale; every
	 * null case except a plain cancel records its own status, which onHandleIntent puts in its
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				// Load the playlist from storage
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// The playlist loading was cancelled
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Check if the playlist is up-to-date
				long age = now - playlistLoader.timestamp;
				// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// ago is STALE; a timestamp in the future gives a negative age and is STALE too.
				if (maxAgeMilliSecs > 0
						&& (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status that setStatus stored, or returns UNKNOWN if none is stored; Enum.valueOf
	 * throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						"com.jaldelix.bestradioapp.Radio238107.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers set the playlist that a later expand or save job will use, without loading it
	 * here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success reports SAVED and sends BROADCAST_SAVED; a null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel from onStartCommand can mark it; onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify the client
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus callers see the new status before this returns and
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.jaldelix.bestradioapp.Radio238107.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Adds the current status name so receivers can tell which step failed; a null filename or id
	 * is left out.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A running or pending loader is marked cancelled unless a save is under way, so a save can
	 * finish; a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Interrupt the ongoing transaction
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader
						.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400 × 1000 = 86,400,000 ms, one day, when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400 /* one day */* 1000);

				// Load the playlist
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// A cancel seen through the flag, the loader or the expander takes precedence
					// over any playlist that was returned.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// The transaction was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the intent to indicate that the loading is
						// finished
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_LOADED);
							loadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The playlist could not be loaded from local storage
						// or it has expired
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						notLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist recorded, such as STALE or
						// NOT_FOUND, so receivers can tell an expired file from a missing one.
						notLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager
								.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename is reported as a loading error without reading
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist
				Playlist expandedPlaylist = null;

				// Works on whatever currentPlaylist holds, so a load or setCurrentPlaylist must
				// come first; otherwise the job reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {

					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" turns saving off whatever the flag says; a null
					// filename passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(expandedPlaylistFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANSION, false);

					if (cancelled) {
						// The expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// Expand the list
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copies the source playlist's description, category and version
								// to the expanded playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.category = playlist.category;
								playlistExpander.version = playlist.version;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// The expander may be cancelled from onStartCommand or onDestroy during
					// expand; that outcome takes precedence over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// The expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the playlist as it was before expansion;
							// currentPlaylist is replaced just below.
							AudioService
									.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_EXPANDED);
								expandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers and a later save job
								// get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Runs on this worker thread, so the status goes from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING before the next queued
							// intent starts.
							if (saveAfterExpanding) {
								// Synchronously save the playlist
								savePlaylist(expandedPlaylist,
										expandedPlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the queued work. The cancel intent
	 * is still passed to super, so it later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel current transaction
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
