package com.jaldelix.bestradioapp;

import android.app.AlarmManager;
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
 * A background service for loading/saving playlist files and expanding playlists.
 */
public class Radio238116_PlaylistManager extends IntentService {

	// -- Constants -------------------------------------------------------------------------------------------------------------

	private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238116.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and carry no Radio238116 segment, so
	 * EXTRA_FILENAME is "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME"; senders must
	 * use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.";

	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR 				= ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS 				= EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * ACTION_PREFIX without its trailing dot, giving the preferences file name
	 * "com.jaldelix.bestradioapp.Radio238116.PlaylistManager".
	 */
	private static final String PREF_NAME				= ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_KEY_STATUS			= "STATUS";

	/**
	 * Default maximum age, used only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

	// -- Members ---------------------------------------------------------------------------------------------------------------

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * These fields are read and written both by the worker thread in onHandleIntent and by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	// -- Construction ----------------------------------------------------------------------------------------------------------

	public Radio238116_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Radio238116_PlaylistManager");
	}

	// -- Service Actions -------------------------------------------------------------------------------------------------------

	/**
	 * Create the Intent that will load the playlist with the given filename.
	 * 
	 * @param context		Context where this will be called from
	 * @param filename		Name of the file in which the playlist should be loaded from
	 * @return Intent to pass to startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Configure the service request
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio238116_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so loads started from this intent never
		// come back STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when loading is cancelled or fails, when the file is stale or missing, or on an
	 * I/O error. Cancel leaves the status as the caller set it; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {

		// Load playlist
		Playlist playlist = null;
		if ( (loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the file's age.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				// Stop here if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Return null if the playlist is too old (a non-positive maximum age disables the check)
				long ageMillisecs = nowMillisecs - loader.timestamp;
				// With the one-day default of 86,400,000 ms, a file stamped 25 hours ago has an
				// age of 90,000,000 ms and is stale. A timestamp in the future gives a negative
				// age, which is also treated as stale.
				if (maxPlaylistAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxPlaylistAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only for fresh playlists.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}	

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	 * without touching any file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save replaces the shared loader, so a cancel request or onDestroy now acts on this
		// save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The reply carries the current status name, so callers must set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	// -- Accessors -------------------------------------------------------------------------------------------------------------

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so callers can query it without a running service. valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Obtain the shared Preferences object in private mode
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * commit() writes synchronously; this is called only from the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// Obtain the shared Preferences object in private mode
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// -- Overriden Methods --------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel loading unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel expanding (to allow the service to shutdown)
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means the one-day limit; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

			// Fail immediately if no filename was specified
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// This operation takes time, so we execute it in the worker thread
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// The cancelled flag stays true for the rest of this instance's life once set by
			// onStartCommand.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Notify the requester of the result
			if (playlist != null) {
				Intent replyIntent = new Intent();
				replyIntent.setAction(PLAYLIST_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only on a successful load.
				currentPlaylist = playlist;
				replyIntent.putExtra(EXTRA_FILENAME, filename);
				replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(replyIntent);
			}
			else {
				Intent replyIntent = new Intent();
				replyIntent.setAction(PLAYLIST_NOT_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE from NOT_FOUND and ERROR_LOADING.
				replyIntent.putExtra(EXTRA_STATUS, status.name());
				replyIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(replyIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Attempt to locate the playlist to be expanded
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			// All four array ids must be supplied; getStringArray throws
			// Resources.NotFoundException for the default 0.
			final int files 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int types 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename 	= intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null one is not filtered here, and
			// savePlaylist rejects it with ERROR_SAVING.
			final boolean savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand the playlist
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if(expander != null) {
						final String[] filesArr 			= resources.getStringArray(files);
						final String[] titlesArr 		= resources.getStringArray(titles);
						final String[] descriptionsArr 	= resources.getStringArray(descriptions);
						final String[] typesArr 		= resources.getStringArray(types);

						// Carry over the properties of the original playlist
						expander.description = playlist.description;
						expander.image = playlist.image;
						expander.category = playlist.category;
						expander.folder = playlist.folder;

						expandedPlaylist = expander.expand(filesArr, titlesArr, descriptionsArr, typesArr).build();
					}
				}
			}

			// Check if we were interrupted
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Update the audio service with the expanded playlist and notify the requester of the result
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent replyIntent = new Intent();
					replyIntent.setAction(PLAYLIST_EXPANDED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before saving, so a later ACTION_SAVE writes the expanded playlist.
					currentPlaylist = expandedPlaylist;
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(replyIntent);
				}

				// Save it if the caller asked for it to be saved after expanding
				if(savePlaylist) {
					// Runs on the same worker thread, moving the status from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist overwrites SAVING with ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {

			// Nothing to do here; onStartCommand handles cancel requests
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy. The CANCEL intent is still queued by super and ignored when handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Asynchronously handle Cancel events to stop any current task immediately
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Cancel any load/save task
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel any playlist expansion
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
