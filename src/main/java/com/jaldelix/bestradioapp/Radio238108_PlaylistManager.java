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
 * Loads, saves and expands Playlists
 *
 */
public class Radio238108_PlaylistManager extends IntentService {
	
	public Radio238108_PlaylistManager() {
		super("Radio238108_PlaylistManager");
	}

    /**
     * Static, so the playlist outlives this service instance; IntentService stops itself once its
     * queue is empty, and the static getters read this field without a running service.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238108.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast intent signalling that a playlist is now available.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast intent signalling that a playlist is not available. I.e. A loading error happened, or any other error. Extras contain error info.
     */
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent signalling that a playlist has been successfully saved.
     */
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast intent signalling that a playlist has been successfully expanded.
     */
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast intent signalling that an error has occurred. Extras contain error info.
     */
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra value for Intents of any type that contains a long integer detailing the maximum age 
     * after which the playlist is to be considered as “stale”, in milliseconds. 
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extra value for Intents of any type that contains the (relative or absolute) file name of the 
     * playlist which is to be loaded/saved/etc.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra value for Intents of any type that contains the playlist status.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra value for Intents of any type that contains the ID of a playlist.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Extra value for Intents of type ACTION_EXPAND that contains the value identifying
     * the resource containing the list of streaming objects to be expanded, of type int.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra value for Intents of type ACTION_EXPAND that contains the value identifying
     * the resource containing the list of titles to be given to the corresponding
     * objects to be expanded, of type int.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra value for Intents of type ACTION_EXPAND that contains the value identifying
     * the resource containing the list of descriptions to be given to the corresponding
     * objects to be expanded, of type int.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra value for Intents of type ACTION_EXPAND that contains the value identifying
     * the resource containing the list of track types to be given to the corresponding
     * objects to be expanded, of type int.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra value for Intents of type ACTION_EXPAND that contains information that
     * indicates that the playlist should be saved after being expanded, of type boolean.
     * Requires that EXTRA_FILENAME be provided in the Intent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	
	static Intent createLoadIntent(Context context, String playlistFileName) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio238108_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlistFileName);
	    // Must be a long: getLongExtra does not read an int extra.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);	//no maximum age: the playlist is never considered stale
		return intent;
	}

	
	/**
	 * Loads the playlist from the given file.
	 * 
	 * @param filename
	 * @return the playlist, or null if it was not loaded
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist workingPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// Taken before load() so the time spent reading does not add to the age.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A failure sets ERROR_LOADING; a cancellation sets no status here, and the caller
    			// tells it apart by checking the loader.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    				if (!playlistLoader.isCancelled()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return workingPlaylist;
    			}
    			// Check whether the Playlist is too old
    			long age = now - playlistLoader.timestamp;
    			// A zero or negative maxAge turns the check off. A negative age (timestamp in the
    			// future) counts as stale. Example: maxAge 86,400,000 and a file saved 25 h ago
    			// gives age 90,000,000, so STALE.
    			if (maxAgeMilliSecs > 0  &&  (age < 0  ||  age > maxAgeMilliSecs)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
		    	workingPlaylist = playlistLoader.getPlaylist(this);
		    	setStatus(PlaylistStatus.FRESH);
	 	    	AudioService.onPlaylistLoaded(workingPlaylist);
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return workingPlaylist;
    }
    
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences name is ACTION_PREFIX without its trailing dot. It must match setStatus,
    	// which writes the same file. valueOf throws if the stored name is no longer a
    	// PlaylistStatus constant, so renaming a constant breaks reading old values.
    	SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
		return status;
    }
    
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


    /**
     * Set this as the current playlist.
     * 
     * @param playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the shared playlist without any broadcast or status change.
		currentPlaylist = playlist;
	}


	/**
	 * Saves the playlist to the file defined by filename.
	 * 
	 * @param filename
	 */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename fails at once with ERROR_SAVING; nothing is
    	// written.
    	if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);

		// Kept in the field, not a local, so onDestroy and onStartCommand can reach it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if  (playlistLoader != null) {
		    try {
		    	playlistLoader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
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
     * Sets the status of this object.
     *
     * @param newStatus
     */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisting the status lets other components query it through the static getStatus
        // without a service instance.
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		// commit() writes synchronously; this runs on the worker thread before the
        		// broadcast that follows.
        		editor.commit();
        	}
        }
	}
	
	
	/**
	 * Broadcasts an error about a file or a playlist
	 * @param filename
	 * @param playlistId
	 */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
    public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file is not left half written. A
		// CANCEL through onStartCommand still marks the loader cancelled.
		if (status != PlaylistStatus.SAVING  &&  playlistLoader != null  &&  (playlistLoader.isRunning()  ||  playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null  &&  (playlistExpander.isRunning()  ||  playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }


	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	Playlist newPlaylist = null;
	    		setStatus(PlaylistStatus.LOADING);
	            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, the max age is 24*60*60*1000 = 86,400,000 ms.
	            // createLoadIntent always sends 0, which turns the age check off.
	            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
	        	if (playlistFileName == null  ||  "".equals(playlistFileName)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(playlistFileName, null);
	        		return;
	        	}
	        	newPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
	        	// Checked even when loading succeeded, so a cancelled load never replaces
	        	// currentPlaylist or sends LOADED.
	        	if (cancelled  ||  (playlistLoader != null  &&  playlistLoader.isCancelled())  ||  (playlistExpander != null  &&  playlistExpander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(playlistFileName, null);
	            } else if (newPlaylist != null) {
	    			Intent loadedIntent = null;
	    			if (newPlaylist != null) {
	    	    		loadedIntent = new Intent();
	    		    	loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    		    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    	// currentPlaylist is replaced only after a successful, uncancelled load.
	    		    	currentPlaylist = newPlaylist;
	    		    	loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
	    		    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
	    			}
	            } else { // newPlaylist == null, not cancelled
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = currentPlaylist;
	    		Playlist expandedPlaylist = null;
	    		String playlistId = null;
	    		int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
	    		String filename = null;
	    		boolean saveAfterExpanding = false;
	    		if (playlist != null) {
	    			playlistId = playlist.id;
		    		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty filename counts as none. A missing (null) filename still reads the
		    		// save flag, and savePlaylist then reports ERROR_SAVING.
		    		if ("".equals(filename)) {
		    			filename = null;
		    		} else {
		    			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		}
		    		if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
	    			} else if (playlist != null) {
	    				Resources res = getResources();
	    				if (res != null) {
	    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	    					if (playlistExpander != null) {
	    						// getStringArray throws Resources.NotFoundException for id 0, so
	    						// all four resource-id extras are required.
	    						String[] files = res.getStringArray(filesResId);
	    						String[] titles = res.getStringArray(titlesResId);
	    						String[] descriptions = res.getStringArray(descriptionsResId);
	    						String[] trackTypes = res.getStringArray(trackTypesResId);
	    						playlistExpander.author = playlist.author;
	    						playlistExpander.description = playlist.description;
	    						playlistExpander.description = playlist.description;
	    						playlistExpander.image = playlist.image;
	    						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		// Checked after expand() returns, because cancel() can arrive from the main thread
	    		// during expansion.
	    		if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	    			return;
	    		}
	    		if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
        	    	AudioService.onPlaylistExpanded(playlist);
	    			Intent expandedIntent = null;
	    			if (expandedPlaylist != null) {
	    	    		expandedIntent = new Intent();
	    		    	expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    		    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    	// currentPlaylist is replaced only on success; the save below writes the
	    		    	// expanded playlist.
	    		    	currentPlaylist = expandedPlaylist;
	    		    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    					broadcastManager.sendBroadcast(expandedIntent);
	    			}
	    			// save after expanding, if requested
	    			if (saveAfterExpanding) {
	    				// savePlaylist sends its own SAVED or ERROR broadcast after the EXPANDED
	    				// one.
	    				savePlaylist(expandedPlaylist, filename);
	    			}
	            } else { // expandedPlaylist == null, not cancelled
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	    		// savePlaylist may overwrite this with ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
	    }
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
		// job that is already running. The cancelled flag is never reset, so it stays true for the
		// rest of this instance's life.
		if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// super still queues the CANCEL intent; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
     * @return the pointer to the latest loaded playlist
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Also true while EXPANDING, since expanding can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	
}
