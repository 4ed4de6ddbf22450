/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared by the whole process, and announces each
 * outcome through local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread
 * before it is queued; it sets a cancelled flag and stops whatever loader or expander the worker
 * is using. Each stage records a PlaylistStatus both in memory and in shared preferences, so
 * static helpers such as isExpanding can read the last state while the service is not running.
 * EXPAND works on whatever playlist the last load, expand or setCurrentPlaylist left current, and
 * can save the result afterwards.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238113_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller in the process and null until something loads or sets it; replaced
	 * after a successful load or expand, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread but read from the main thread in onStartCommand and onDestroy,
	 * hence volatile; savePlaylist reuses this field, so after a save it holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;		// Used to cancel the load operation
	private volatile Playlist.PlaylistExpander expander;	// Used to cancel the expand operation
	/**
	 * Nothing here clears this once a CANCEL sets it, so every later LOAD reports
	 * CANCELLED_LOADING, and every later EXPAND with a current playlist reports
	 * CANCELLED_EXPANDING, for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and every NOT_LOADED and
	 * ERROR broadcast carries its name.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent without that extra would reject playlists older than one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(LOAD, null, context, Radio238113_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	// // Actions // //
	
    private static final String LOAD = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.CANCEL";

	// // Extras // //
	
	private static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A value of 0 or less accepts a playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
	/**
	 * The only non-private extra key, so code outside this class can read the playlist id from
	 * LOADED, EXPANDED and ERROR broadcasts.
	 */
	protected static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	
	// // Broadcast constants to the rest of the application // //
	
	// Loading a playlist
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when the load was not cancelled but gave no playlist; its STATUS extra carries whatever
	 * loadPlaylist set, such as STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Saving a playlist
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Expanding a playlist
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// If a load, save or expand operation results in an error then send this broadcast:
	private static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.ERROR";
	
	public Radio238113_PlaylistManager() {
		super("Radio238113_PlaylistManager");
	}

	/**
	 * Matches the start of every action and broadcast name above, but not the extra keys, which
	 * lack the Radio238113 segment.
	 */
	public static String getActionPrefix() {
		return "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result and error is sent through it;
		// the broadcasts stay inside this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	  
	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is not marked cancelled
		// then; in any other state a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (CANCEL.equals(action)) {
	    		// Caller wants to cancel the current load or expansion
	    		// all subsequent load or expand tasks issued after this one will also be cancelled
	    		cancelled = true;
	    		// If this manager is currently loading then cancel it
	    		if (loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		// If this manager is currently expanding a playlist then cancel it
	    		if (expander != null)
	    			expander.cancel();
	    		// Stopping the service leads to onDestroy, which repeats the cancellation on any
	    		// loader or expander still pending or running.
	    		stopSelf();
	        }
		}
		// CANCEL still passes into the work queue like any other action, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }
			
	/**
	 * Runs on the worker thread, one intent at a time; each branch sets a starting status, does
	 * its work, then sets a final status and sends a result or error broadcast.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale;
                // createLoadIntent always passes 0, which accepts any age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty name skips loading and ends as ERROR_LOADING; the error
                // broadcast leaves out the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// The load has already finished here, so a CANCEL that arrived during it is
                	// detected afterwards through the flag or the cancelled loader; an expander
                	// left cancelled by an earlier EXPAND also sends this load down the cancelled
                	// path.
                	if (!cancelled
	                		&& (loader == null || !loader.isCancelled())
	                		&& (expander == null || !expander.isCancelled())) {
	                	if (playlist != null) {
	                		final Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = playlist;	// Save new playlist as current playlist
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                	else {
	                		final Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    					broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                } else {	// Caller wants to cancel
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	// Read once, so a later setCurrentPlaylist call does not change the source partway
            	// through this expansion.
            	final Playlist p = currentPlaylist;
            	String playlistId = null;
                Playlist newPlaylist = null;
                if (p != null) {
                	playlistId = p.id;
                	// Each id names a string-array resource; 0 is used when the extra is missing.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs the flag and a filename that is not empty; a null filename
                	// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                if (!cancelled) {	// Only create the expander if we haven't been cancelled already
	                	if (p != null) {
	                		final Resources res = getResources();
	                		if (res != null) {
			                	// The new expander starts from the current playlist's id and
			                	// folder, gets its description, author and category below, and
			                	// expand then adds the four resource arrays to it before build
			                	// makes the new playlist.
			                	expander = new Playlist.PlaylistExpander(p.id, p.folder);
			                	if (expander != null) {
				                	final String[] files = res.getStringArray(filesResId);
				                	final String[] titles = res.getStringArray(titlesResId);
				                	final String[] descriptions = res.getStringArray(descriptionResId);
				                	final String[] trackTypes = res.getStringArray(trackTypesResId);
				                	// Save all data from the current playlist into the expander.
				                	expander.description = p.description;
				                	expander.author = p.author;
									expander.category = p.category;
									expander.category = p.category;
				                	// Now add the rest of the playlist
				                	newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			                	}
	                		}
	                	}
	                } else {	// Expand task was cancelled before we had a chance to start
                		// Ends without touching the expander, so the expander field still holds
                		// the one from any earlier request.
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, p.id);		                               
                		return;
	                }
	                // Checked before the result, so an expansion cancelled partway reports
	                // CANCELLED_EXPANDING even when build returned a playlist.
	                if (expander != null && expander.isCancelled()) {	//  Playlist expansion was cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	                else if (newPlaylist != null) {
	            		// Playlist was expanded successfully
	            		setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion; the shared field is
						// only replaced with newPlaylist further down.
						AudioService.onPlaylistExpanded(p);
	                	if (newPlaylist != null) {
	                		final Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = newPlaylist;	// Save new playlist as current playlist
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	            			broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                	// The save runs on this same worker thread after the EXPANDED broadcast,
	                	// so receivers get EXPANDED before SAVED or the save error.
	                	if (saveAfterExpanding) {
	                		savePlaylist(newPlaylist, saveFilename);
	                	}
	            	}
	            	else {
	            		// Expander was unable to expand the playlist for some reason
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);		                               
	            	}
                }
                else {	// No current playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);		                               
                }
            }
            else if (SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current when this intent reaches the worker; a null
            	// playlist or filename ends as ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is young
	 * enough; otherwise it returns null and leaves the reason in the status. Example: with a max
	 * age of 86,400,000 ms and a timestamp two days old, age is 172,800,000 ms, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;	// Age of the loaded playlist in milliseconds
					// A max age of 0 or less accepts any age; a negative age, meaning a timestamp
					// later than now, counts as stale.
					if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(result);
					} else {
			    		setStatus(PlaylistStatus.STALE);
						// Playlist is older than the maximum age
					}
				} else if (!loader.isCancelled()) {
					// A cancelled load leaves the status at LOADING here; onHandleIntent then
					// reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
	}
	
	/*
	 *  Change the internal running status of the service and write the status to persistent storage
	 *  so that other code can read it if the service is not yet running.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		// Same preferences file and key as getStatus; commit writes synchronously, so a read right
		// after this sees the new value.
		SharedPreferences prefs = this.getSharedPreferences( "com.jaldelix.bestradioapp.Radio238113.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus even after the service has
	 * stopped; UNKNOWN if none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences( "com.jaldelix.bestradioapp.Radio238113.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must match a PlaylistStatus constant name exactly, since valueOf
			// throws IllegalArgumentException for anything else.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/*
	 * Default caller can access
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the shared instance itself, whatever the last load, expand or setCurrentPlaylist
	 * stored.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void broadcastError(final String filename, final String playlistId) {	// Null values are left out of the broadcast
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING,
		// so receivers can tell the causes apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Replaces the shared playlist with no broadcast or status change; the next SAVE or EXPAND
	 * works on it.
	 */
	static void setCurrentPlaylist(final Playlist iPlaylist) {
		Radio238113_PlaylistManager.currentPlaylist = iPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		                               
		}
		else {
			setStatus(PlaylistStatus.SAVING);
    		// Overwrites the shared loader field that CANCEL and onDestroy also use; onDestroy
    		// leaves it alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
            		loader.save(this, filename);
            		// SAVED is reached only when save returns without throwing; an IOException
            		// sets ERROR_SAVING instead.
            		setStatus(PlaylistStatus.SAVED);
                	final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);		                               
				}
            }
		}
	}
}
