/*
 * Runs an IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and keeps a single static current playlist that other components read and
 * replace through getPlaylist and setPlaylist. Each action sets a status, which is held in a
 * volatile field and also written to SharedPreferences, so readStatus and the isXxx helpers can
 * query it from any context. Outcomes go out as local broadcasts carrying the filename, the
 * playlist id or the status name. Cancel requests are handled in onStartCommand on the main
 * thread, so they can flag the running loader or expander while onHandleIntent is busy. Expansion
 * reads the shared current playlist, replaces it with the built result and can save that result
 * afterwards.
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

public class Radio239381_PlaylistManager extends IntentService {
	
	private final static String PREFIX = "com.jaldelix.bestradioapp.Radio239381.PlaylistManager.";
	/**
	 * The status is saved in this private preferences file under the key STATUS, so it outlives
	 * the service instance.
	 */
	private final static String PREFS_NAME = "com.jaldelix.bestradioapp.Radio239381.PlaylistManager";
	private final static String STATUS = "STATUS";

	private final static String ACTION_LOAD = PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private final static String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String ERROR = PREFIX + "broadcast.ERROR";

	private final static String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always puts 0L, which
	 * turns the age check off.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the loaded or expanded playlist stays available after the service stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio239381_PlaylistManager() {
		super("Radio239381_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader holds the playlist being written, so it is left running; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// stop any ongoing load/expand operation
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once: the status becomes ERROR_LOADING, and
				// the error broadcast carries an empty filename but omits a null one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					handleLoadResult(filename, playlist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once so that a concurrent setPlaylist cannot swap the
				// input partway through.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					// Missing resource ids default to 0, which names no resource, so callers must
					// pass all four array ids.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra and a non-empty filename; a null filename
					// gets past this test but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is set by a cancel request that arrived before this intent ran,
					// which stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								// Copies the input playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.author = inputPlaylist.author;
								expander.folder = inputPlaylist.folder;
								expander.description = inputPlaylist.description;
								expander.image = inputPlaylist.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result so that a playlist built by a cancelled expander
					// is never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the input playlist, while currentPlaylist and the
						// broadcast get the expanded one.
						AudioService.onPlaylistExpanded(inputPlaylist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Radio239381_PlaylistManager.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh enough; otherwise the status is left as
	 * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING on cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING and null is returned; a read error sets
				// ERROR_LOADING. handleLoadResult reports the outcome.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// reject playlists older than maxAge (a maxAge of 0 accepts any age)
					final long age = now
							- loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which is greater than maxAge, so the status is STALE; a timestamp
					// in the future gives a negative age and is also STALE.
					if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * If any of the three cancel sources is set, the result is reported as CANCELLED_LOADING, even
	 * when a playlist was loaded; a null playlist sends PLAYLIST_NOT_LOADED with the status name,
	 * so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void handleLoadResult(String filename, Playlist playlist) {
		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			if (playlist != null) {
				if (playlist != null) {
					final Intent intent = new Intent();
					intent.setAction(Radio239381_PlaylistManager.PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			} else {
				final Intent intent = new Intent();
				intent.setAction(Radio239381_PlaylistManager.PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
		}
		else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused here, and because the status is SAVING, onDestroy does
			// not cancel this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(Radio239381_PlaylistManager.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPrefs =
			getSharedPreferences(Radio239381_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so each caller sets the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio239381_PlaylistManager.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs =
			context.getSharedPreferences(Radio239381_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(Radio239381_PlaylistManager.STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components supply the playlist that a later expand action works on.
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they show the last state written even when no
	 * service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio239381_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Exposes the prefix that the action and broadcast names are built from.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
}
