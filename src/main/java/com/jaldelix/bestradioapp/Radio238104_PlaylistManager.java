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
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome by local broadcast. Its status is kept in a field and mirrored
 * to shared preferences.
 */
public class Radio238104_PlaylistManager extends IntentService {
	/** An intent action specifying that the service should load a playlist. */
	public static final String PL_MNGR_ACT_LOAD = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.LOAD";
	/**
	 * An intent broadcast indicating that the playlist defined in the intent
	 * has been loaded.
	 */
	public static final String PL_MNGR_BCST_LOADED = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * An intent broadcast indicating that the playlist defined in the intent
	 * has <i>not</i> been loaded.
	 */
	public static final String PL_MNGR_BCST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** An intent action specifying that the service should expand a playlist. */
	public static final String PL_MNGR_ACT_EXPAND = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.EXPAND";
	/**
	 * An intent broadcast indicating that the playlist defined in the intent
	 * has been expanded.
	 */
	public static final String PL_MNGR_BCST_EXPANDED = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** An intent action specifying that the service should save a playlist. */
	public static final String PL_MNGR_ACT_SAVE = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.SAVE";
	/**
	 * An intent broadcast indicating that the playlist defined in the intent
	 * has been saved.
	 */
	public static final String PL_MNGR_BCST_SAVED = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** An intent broadcast indicating that an operation has failed or was cancelled. */
	public static final String PL_MNGR_BCST_ERROR = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.ERROR";

	/** An intent action specifying that the service should stop processing. */
	public static final String PL_MNGR_ACT_CANCEL = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.CANCEL";

	/**
	 * Used when loading, expanding or saving playlists; holds the identifier
	 * of the processed playlist as type String.
	 */
	public static final String PL_MNGR_EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Used when loading or saving playlists; holds the filename to use as type
	 * String.
	 */
	public static final String PL_MNGR_EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
	/**
	 * Used when loading playlists; holds the maximum age in milliseconds of a
	 * stored playlist that is still accepted, as type long. Zero or less
	 * accepts any age.
	 */
	public static final String PL_MNGR_EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used when loading or saving playlists; holds the PlaylistStatus that
	 * indicates the state of the playlist.
	 */
	public static final String PL_MNGR_EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";

	/**
	 * Used when expanding playlists; holds the resource identifier of the
	 * string-array that contains filenames of tracks to be added to the
	 * playlist.
	 */
	public static final String PL_MNGR_EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Used when expanding playlists with new tracks; holds the resource
	 * identifier of the string-array that contains the titles of the tracks
	 * referenced by the {@link #PL_MNGR_EXTRA_FILES_RES_ID} value.
	 */
	public static final String PL_MNGR_EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Used when expanding playlists with new tracks; holds the resource
	 * identifier of the string-array that contains the descriptions of the
	 * tracks referenced by the {@link #PL_MNGR_EXTRA_FILES_RES_ID} value.
	 */
	public static final String PL_MNGR_EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Used when expanding playlists with new tracks; holds the resource
	 * identifier of the string-array that contains the track types of the
	 * tracks referenced by the {@link #PL_MNGR_EXTRA_FILES_RES_ID} value.
	 */
	public static final String PL_MNGR_EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether to save the playlist after expanding it. Used when expanding
	 * playlists with new tracks; holds a value of type boolean. True indicates
	 * that the playlist should be saved after expanding it, false indicates
	 * that it should not.
	 */
	public static final String PL_MNGR_EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Status returned when loading, expanding or saving playlists. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist-loader for loading and saving playlists. */
	private volatile Playlist.PlaylistLoader loader;
	/** PlaylistExpander for expanding playlists. */
	private volatile Playlist.PlaylistExpander expander;

	/** Sends the local broadcasts of this service. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel request in onStartCommand. Nothing in this class clears it, so once set
	 * it lasts for the life of this instance.
	 */
	private volatile boolean cancelled;

	/** An object representing the currently-loaded or -expanded playlist. */
	private static Playlist loadedPlaylist;

	/**
	 * Returns the namespace prefix of this service's intent actions.
	 * 
	 * @return The namespace prefix.
	 */
	public static String getPrefix() {
		// Matches the action and broadcast constants only; the extra keys use the shorter
		// "com.jaldelix.bestradioapp.PlaylistManager." prefix.
		return "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.";
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PL_MNGR_ACT_LOAD, null, context,
				Radio238104_PlaylistManager.class);
		intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
		// Zero turns the age check off, overriding the one-day default that onHandleIntent applies
		// when this extra is absent.
		intent.putExtra(PL_MNGR_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when reading is cancelled or fails, when the file is stale or missing, or on an
	 * IO error. For cancel no status is set, so the caller's LOADING remains; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from the start of loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					// Nothing to return.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long age = now - loader.timestamp;
				// Example: a maximum of 86400000 and a file stamped 25 hours ago gives an age of
				// 90000000, so it is STALE. A timestamp in the future gives a negative age and is
				// rejected too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// The stored playlist is older than the accepted maximum
					// age, or its age is negative.
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status code representing the current state of the
	 * PlaylistManager. This is a static method; use it to get this information
	 * without needing to access an object.
	 * 
	 * @param context
	 *            The context of the calling activity.
	 * @return a PlaylistStatus reporting the state of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Restore the PlaylistManager's state, if any, from the shared
		// preferences.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.jaldelix.bestradioapp.Radio238104.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio238104_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns whether the PlaylistManager is expanding a playlist. This is a
	 * static method; use it to get this information without needing to access
	 * an object.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Radio238104_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager is loading a playlist. This is a
	 * static method; use it to get this information without needing to access
	 * an object.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio238104_PlaylistManager.readStatus(context);
		// EXPANDING also counts as loading, and isSaving counts it as saving as well.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager is saving a playlist. This is a
	 * static method; use it to get this information without needing to access
	 * an object.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Radio238104_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PL_MNGR_BCST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached on invalid arguments and on an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so callers must set the status before broadcasting.
		this.status = status;

		// Save the PlaylistManager's state in the shared preferences, so it can
		// be restored if the activity goes away.
		SharedPreferences prefs = getSharedPreferences(
				"com.jaldelix.bestradioapp.Radio238104.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				prefsEd.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PL_MNGR_BCST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which is why every caller sets the status first.
		intent.putExtra(PL_MNGR_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PL_MNGR_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Radio238104_PlaylistManager() {
		super("Radio238104_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop running work; a loader that is saving is left alone.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves a playlist as the intent's action requests and
	 * broadcasts the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent may be null; in that case nothing is done.
		if (intent != null) {
			String action = intent.getAction();
			if (Radio238104_PlaylistManager.PL_MNGR_ACT_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The maximum age defaults to one day.
				String filename = intent
						.getStringExtra(Radio238104_PlaylistManager.PL_MNGR_EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist was read, so a cancelled load is never
					// published.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PL_MNGR_BCST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PL_MNGR_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PL_MNGR_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio238104_PlaylistManager.PL_MNGR_BCST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Publish the playlist before broadcasting it.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Radio238104_PlaylistManager.PL_MNGR_ACT_EXPAND
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the currently-loaded playlist.
				Playlist original = loadedPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;

				// Extract the resource IDs that point to the additional content
				// to add to the playlist.
				int filesResId = intent
						.getIntExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_FILES_RES_ID,
								0);
				int titlesResId = intent
						.getIntExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_TITLES_RES_ID,
								0);
				int descriptionsResId = intent
						.getIntExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_DESCRIPTIONS_RES_ID,
								0);
				int trackTypesResId = intent
						.getIntExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_TRACK_TYPES_RES_ID,
								0);
				String filename = intent
						.getStringExtra(Radio238104_PlaylistManager.PL_MNGR_EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				boolean saveToFile = true
						&& !"".equals(filename)
						&& intent
								.getBooleanExtra(
										Radio238104_PlaylistManager.PL_MNGR_EXTRA_SAVE_AFTER_EXPANDING,
										false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(original.id,
								original.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// Carry the playlist's metadata over to the
							// expanded playlist.
							expander.description = original.description;
							expander.version = original.version;
							expander.author = original.author;
							expander.created = original.created;

							playlist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Checked after build, so a cancel that arrives during expansion discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PL_MNGR_BCST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Publish the playlist before broadcasting it.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(
								Radio238104_PlaylistManager.PL_MNGR_EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see the expansion
					// before the SAVING status.
					if (saveToFile) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (Radio238104_PlaylistManager.PL_MNGR_ACT_SAVE
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared static playlist; when none is loaded this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent
						.getStringExtra(Radio238104_PlaylistManager.PL_MNGR_EXTRA_FILENAME));
			} else if (Radio238104_PlaylistManager.PL_MNGR_ACT_CANCEL
					.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, ahead of the queued work.
		if (intent != null
				&& Radio238104_PlaylistManager.PL_MNGR_ACT_CANCEL.equals(intent
						.getAction())) {
			// onStartCommand runs as each start request arrives, unlike onHandleIntent, which
			// waits in the queue. This lets a cancel reach work that is already running.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels the loader and expander
			// again.
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
