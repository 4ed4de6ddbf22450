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
 * IntentService that loads, expands and saves playlists, handling one Intent at a time on its
 * worker thread. Results go out as local broadcasts, and the latest status is also kept in private
 * SharedPreferences so other components can poll it.
 */
public class Radio238118_PlaylistManager extends IntentService {

	/*==========================
	 * PUBLIC CONSTANTS
	 *==========================*/
	/**
	 * Local broadcast sent when a playlist has been loaded, with category
	 * android.intent.category.DEFAULT.  The broadcast Intent carries two String extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME and
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID.
	 */
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Local broadcast sent when a playlist was not loaded, with category
	 * android.intent.category.DEFAULT.  The broadcast Intent carries two String extras:
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS (one of the PlaylistStatus names)
	 * and com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Local broadcast sent when a playlist was successfully expanded, with category
	 * android.intent.category.DEFAULT.  The broadcast Intent carries a String extra named
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID
	 */
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Local broadcast sent when a playlist was successfully saved, with category
	 * android.intent.category.DEFAULT.  The broadcast Intent carries a String extra named
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME.
	 */
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Local broadcast sent when something went wrong, with category
	 * android.intent.category.DEFAULT.  The broadcast Intent carries a String extra named
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS (one of the PlaylistStatus names).
	 * Depending on the circumstances, it may also contain an extra named
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME (a String), or an extra named
	 * com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID (also a String).
	 */
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/*==========================
	 * INTENT ACTION PREFIX
	 *==========================*/
	/**
	 * Every Intent action of the PlaylistManager starts with this prefix.
	 * @return the string representing the prefix for the PlaylistManager Intent Actions
	 */
	public static String getActionPrefix() {
		// Every request action (action.LOAD, action.EXPAND, action.SAVE, action.CANCEL) and every
		// broadcast action is built from this prefix. Extras use a different prefix,
		// "com.jaldelix.bestradioapp.PlaylistManager.extra.", which has no Radio238118 in it.
		return "com.jaldelix.bestradioapp.Radio238118.PlaylistManager.";
	}

	/**
	 * Static so the playlist outlives each service instance: a later EXPAND or SAVE works on what
	 * an earlier LOAD or EXPAND left here. It is written on the worker thread and also by
	 * setCurrentPlaylist from any caller.
	 */
	private static Playlist currentPlaylist = null;
	
	/* Used to keep track of what's going on in the background */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Make this volatile to ensure that threads see when it changes */
	private volatile boolean cancelled;
	
	/* Helpers doing the loading, saving and expanding */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * helper the worker thread last stored here.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/* Used to send local broadcasts */
	private LocalBroadcastManager broadcastManager;
	
	public Radio238118_PlaylistManager() {
		super("Radio238118_PlaylistManager");
	}
	
	/** Methods called by anyone to create an Intent to load a playlist */
	
	/**
	 * Use the Intent that this method creates for calling Services in your
	 * Activity/Service.startService(Intent) method to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(getActionPrefix() + "action.LOAD");
	    Context ctx = context;
	    Class<?> clss = Radio238118_PlaylistManager.class;
	    intent.setClass(ctx, clss);
	    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this Intent is accepted however old. Without this extra, the handler's default of 24
		// hours would apply.
		intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Called by the handler in the onHandleIntent() method in response to the
	 * ACTION_LOAD Intent and is executed on a worker thread.  Loads a playlist
	 * from disk.  The details of how the playlist is stored on the disk are
	 * handled by the Playlist class.
	 * @param playlistFilename the filename
	 * @param maxAgeMillis the max age in milliseconds
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// Load the playlist into memory
		Playlist playlist = null;
		// A new Storage for each load, kept in the field so a CANCEL arriving on the main thread
		// can mark this load cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		try {
			// Taken before loading, so the age is measured from when the load started.
			long currentTimeMillis = System.currentTimeMillis();
			
			// Actual loading...
			playlistLoader.load(this, playlistFilename);
			
			// Check if we have been cancelled
			if (playlistLoader.hasFailed())
				updateStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;
			
			// Make sure the playlist isn't too old
			long ageMillis = currentTimeMillis - playlistLoader.timestamp;
			// With maxAgeMillis 86,400,000 (24 h), a file saved 25 h earlier gives ageMillis
			// 90,000,000 and is STALE. A negative age (save time later than now) is also STALE. A
			// maxAgeMillis of 0 or less skips the check.
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				updateStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Now we can create the Playlist instance
			playlist = playlistLoader.getPlaylist(this);
	      
			// Update the status
			updateStatus(PlaylistStatus.FRESH);

			// Hand the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, without a stack trace, and kept apart from
			// other I/O failures.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null on any failure or cancel. The status set above (STALE, NOT_FOUND, ERROR_LOADING) is
		// what the caller broadcasts; a cancel leaves the status at LOADING.
		return playlist;
	}

	/** Methods to read/write the PlaylistManager's status. */
	
	/**
	 * Use this method instead of having another activity modify the
	 * currentPlaylist object.
	 * @param cp the Playlist to be "set" as the current Playlist
	 */
	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Call this whenever you want another Activity or Service to know the
	 * PlaylistManager's status, which is kept in a private shared preference.
	 * @param c the Context used to get to the SharedPreferences
	 * @return the status as a member of the PlaylistStatus enum
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		// Same preferences file name and "STATUS" key as updateStatus; both must change together.
		SharedPreferences sharedPrefs = c.getSharedPreferences("com.jaldelix.bestradioapp.Radio238118.PlaylistManager", MODE_PRIVATE);
		// A missing key gives UNKNOWN. A stored value that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException, so renaming enum constants affects values
		// already stored.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			returnStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return returnStatus;
	}

	/* Shortcuts for generic questions about the status */
	/**
	 * Convenience method to quickly determine if the PlaylistManager is now expanding a playlist
	 * @param ctx the SharedPreferences source for the readStatus() method
	 * @return true if the status is EXPANDING, and false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		if (readStatus(ctx) == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	/**
	 * Convenience method to quickly determine if the PlaylistManager is now loading or expanding
	 * a playlist.
	 * @param ctx the SharedPreferences source for the readStatus() method
	 * @return true if the status is LOADING or EXPANDING, and false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Convenience method to quickly determine if the PlaylistManager is now either saving a playlist
	 * or expanding a playlist
	 * @param ctx the SharedPreferences source for the readStatus() method
	 * @return true if the status is SAVING or EXPANDING, and false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/** Called by Android when the service is created */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here because the service has no usable Context before onCreate. Every broadcast this
		// class sends goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** Called by Android as a signal that this component is no longer active */
	@Override
	public void onDestroy() {
		// A load is cancelled only when the status is not SAVING, so a running save is left to
		// finish. The expander is cancelled whenever it is still running or pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null  &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Called by Android from the worker thread to handle each Intent one at a time
	 * @param intent to take some action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		/* LOAD */
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			
			// Set the status now to loading
			updateStatus(PlaylistStatus.LOADING);
			
			// Process the Intent
			String playlistFilename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
			// The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
			// absent; createLoadIntent always passes 0.
			long maxAgeMillis = intent.getLongExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			// A missing or empty filename gives ERROR_LOADING and an ERROR broadcast, not
			// PLAYLIST_NOT_LOADED.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}
			
			// Call the internal loader
			Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
			
			// If the user cancelled the task, then simply do nothing
			if (this.cancelled ||
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				// Cancellation is reported through ACTION_ERROR with CANCELLED_LOADING, and the
				// current playlist is left unchanged. AudioService may already have been handed
				// the playlist inside loadPlaylist.
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}
			
			// If the internal loader failed somehow, then broadcast a failure
			if (newPlaylist == null) {
				// Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			// Now we know that the internal load was successful, and we know
			// that the activity that started the load has not been cancelled

			// Make the loaded playlist current and broadcast that it has been loaded
			if (newPlaylist == null)
				return;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced only after a successful load that was not
			// cancelled.
			currentPlaylist = newPlaylist;
			broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", playlistFilename);
			broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		
		/* EXPAND */
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// EXPAND takes the current playlist as its template. With no current playlist it sends
			// ERROR_EXPANDING and an ERROR broadcast with neither filename nor id.
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String playlistTemplateID = null;
			int resIDaBaseFiles = 0;
			int resIDaTitles = 0;
			int resIDaDescriptions = 0;
			int resIDaTrackTypes = 0;
			// If saving a playlist is asked for (default will be null and false)
			String saveToFile = null;
			boolean saveAfterExpanding = false;
			Playlist newPlaylist = null;
			
			if (playlist != null) {
				playlistTemplateID = playlist.id;
				
				// Private EXPAND extras
				resIDaBaseFiles = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", 0);
				resIDaTitles = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
				resIDaDescriptions = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				resIDaTrackTypes = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// If saving a playlist is asked for...
				saveToFile = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
				// Saving needs a non-empty FILENAME and SAVE_AFTER_EXPANDING true. A null filename
				// still passes this test; savePlaylist then rejects it with ERROR_SAVING.
				if ("".equals(saveToFile))
					saveAfterExpanding
							= false;
				else
					saveAfterExpanding
							= intent.getBooleanExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			// If the user cancelled the task, then simply do nothing
			if (this.cancelled) {
				// A cancel seen before expansion starts is reported with the template id, and no
				// EXPANDED broadcast follows.
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				newPlaylist = null;
				return;
			}
			else if (playlist != null) {
				// Now actually expand the playlist
				Resources resources = getResources();
				if (resources == null) 
					newPlaylist = null;
				else {
					// The Builder keeps the template's id and name and copies its author, dates
					// and description; only the tracks come from the resource arrays. It is stored
					// in the field so CANCEL can stop it.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (playlistExpander == null)
						newPlaylist = null;
					else {
						String[] baseFiles = resources.getStringArray(resIDaBaseFiles);
						String[] titles = resources.getStringArray(resIDaTitles);
						String[] descriptions = resources.getStringArray(resIDaDescriptions);
						String[] trackTypes = resources.getStringArray(resIDaTrackTypes);
						playlistExpander.author = playlist.author;
						playlistExpander.created = playlist.created;
						playlistExpander.description = playlist.description;
						playlistExpander.created = playlist.created;
						newPlaylist = playlistExpander.expand(baseFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// If the user cancelled the task, then simply do nothing
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistTemplateID);
				return;
			}
			
			if (newPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// Let the audio service know about the expanded playlist
				AudioService.onPlaylistExpanded(playlist);
				
				// Make the expanded playlist current and broadcast that it has been expanded
				if (newPlaylist == null)
					return;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Makes the expanded playlist current, so any later SAVE writes it.
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Save the expanded playlist if that was asked for
				if (saveAfterExpanding) {
					// The save runs on the same worker thread before the next queued Intent. It
					// sends its own SAVED or ERROR broadcast after the EXPANDED one.
					savePlaylist(newPlaylist, saveToFile);
					return;
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistTemplateID);
			}
			return;
		}
		
		/* SAVE */
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE writes whatever is current when this Intent is handled. Because Intents are
			// queued, a SAVE sent after an EXPAND writes the expanded playlist.
			updateStatus(PlaylistStatus.SAVING);
			String playlistFilename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, playlistFilename);
			return;
		}
		
		/* CANCEL */
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand()
			return;
		}
	}
	
	/** Called by Android when a component calls the startService() method */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the running request returns. The cancelled flag is never cleared, so it covers every
		// request this instance still handles.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL Intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called by the handler in the onHandleIntent() method in response to the ACTION_SAVE Intent and
	 * is executed on a worker thread.
	 * @param playlist the playlist to save
	 * @param filename the filename where the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING. The filename goes into
		// the broadcast only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replaces playlistLoader, and with status SAVING, onDestroy leaves this save running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/** Used internally to write the status into the SharedPreferences */
	private void updateStatus(PlaylistStatus s) {
		// The field is set first so broadcastError, which reads it, reports this status even when
		// preferences are unavailable.
		this.status = s;
		SharedPreferences sharedPrefs = getSharedPreferences("com.jaldelix.bestradioapp.Radio238118.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs == null)
			return;
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if (prefsEditor == null)
			return;
		prefsEditor.putString("STATUS", s.name());
		// commit blocks until the value is written, so readStatus sees it once this returns.
		prefsEditor.commit();
		return;
	}

	private void broadcastError(String filename, String playlistTemplateID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the field, so updateStatus must run before each call.
		broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
		if (playlistTemplateID != null)
			broadcastIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlistTemplateID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
