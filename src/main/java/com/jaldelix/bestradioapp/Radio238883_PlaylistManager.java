/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. IntentService hands the LOAD, EXPAND and SAVE intents one at a time to
 * onHandleIntent on a worker thread, which calls loadPlaylist or savePlaylist or drives a
 * PlaylistExpander. Each of these operations records a PlaylistStatus both in a field and in
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * from any context. The latest loaded or expanded playlist is held in a static field shared by all
 * callers. A CANCEL intent takes effect at once in onStartCommand instead of waiting in the queue.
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

public class Radio238883_PlaylistManager extends IntentService
{
	// Extra keys
	static private final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static private final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
	static private final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";

	// Intent actions
	private static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.ERROR";

	// Preferences
	private static final String PREFS_NAME = "com.jaldelix.bestradioapp.Radio238883.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expand and read back by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand sets this and the loader and expander fields on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Radio238883_PlaylistManager()
	{
		super("Radio238883_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio238883_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when the load was cancelled, failed, found no file or found a
	 * file older than maxAgeMilliseconds; the status explains which. The local variable hides the
	 * static cached playlist, which the caller sets.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
        Playlist loadedPlaylist = null;
        
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
	        try
	        {
	        	// Taken before loading so the load time itself does not add to the file's age.
	        	long nowTime = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	
	        	// A cancelled load returns null without touching the status; the caller then
	        	// reports CANCELLED_LOADING.
	        	if (loader.isCancelled() || loader.hasFailed())
	        	{
	        		if (loader.hasFailed())
	        		{
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return loadedPlaylist;
	        	}
	        	else
	        	{
		    		// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
		    		// is STALE. A timestamp in the future gives a negative age, which also counts
		    		// as stale unless the max age is 0 or less.
		    		long fileAge = nowTime - loader.timestamp;
		    		if (	(maxAgeMilliseconds <= 0) ||
		    				((fileAge >= 0) && (fileAge <= maxAgeMilliseconds)))
		    		{
		    			loadedPlaylist = loader.getPlaylist(this);
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
	        	}
	        	// AudioService is told only after FRESH is stored, and only on this accepted path.
	        	setStatus(PlaylistStatus.FRESH);
	        	AudioService.onPlaylistLoaded(loadedPlaylist);
	        }
	        catch(FileNotFoundException FNFe)
	        {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException IOe)
	        {
	        	IOe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return loadedPlaylist;
	}	

	/**
	 * Reads the status saved by setStatus, so it works from any component without a running
	 * service; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREFS_STATUS))
		{
			String statusString = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
    	return status;
	}
	
	/**
	 * Returns the shared prefix of all actions 
	 */
	static public String getActionPrefix()
	{
		// The result "com.jaldelix.bestradioapp.Radio238883.PlaylistManager." prefixes every
		// action and broadcast constant, but not the extra keys.
		return PREFS_NAME + '.';
	}

	/**
	 * Updates cached loaded playlist. 
	 * @param playlist the new loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	/**
	 * Saves a Playlist. A PLAYLIST_SAVED broadcast will be made (with its file name in it)
	 * 
	 * @param playlist - the playlist to save
	 * @param filename - the file name to save as
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        // Null or empty arguments skip the save and fall through to the ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
        	// Kept in the loader field, which onDestroy leaves alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
        	try
        	{
        		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		
    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
	    		return;
        	}
        	catch(IOException IOe)
        	{
        		IOe.printStackTrace();
        	}
		}

    	// Reached on bad arguments and on an IOException; the successful path returns before this.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null)
			{
				spEdit.putString(PREFS_STATUS, status.name());
				spEdit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which is why every caller sets the status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist the service has in memory, or null if none
	 * 
	 * @return - reference to the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return	(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return	(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	
	
	//
	// Lifecycle and intent functions
	//
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here and used by every broadcast; LocalBroadcastManager delivers only to
		// receivers inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when the status is not SAVING, so a save in progress can
		// finish; the expander below is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		if (loader != null)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 × 3,600,000 ms) when the intent has no max age;
				// createLoadIntent always passes 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	        	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
	        	
	    		// Checked after loadPlaylist returns, so a cancel that arrived during the load
	    		// turns any result into an error broadcast.
	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		if (loadedPlaylist != null)
	        	{
	    			if (loadedPlaylist != null)
	    			{
		    			Intent loadedIntent = new Intent();
		    			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Cached before broadcasting so receivers calling getLoadedPlaylist see
		    			// the new playlist.
		    			setLoadedPlaylist(loadedPlaylist);
		    			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    			broadcastManager.sendBroadcast(loadedIntent);
	    			}
	        	}
	        	else
	        	{
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
	    			// ERROR_LOADING.
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	        	}
			}	// End if ACTION_LOAD
			else if (ACTION_EXPAND.equals(action))
			{
				// Status BROADCAST_ERROR handled inside this function
				// as well as status itself
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				Playlist expanded = null;
				String id = null;
				if (playlist != null)
				{
					id = playlist.id;
					// All four string-array resource ids must be supplied, because each is passed
					// to getStringArray; a missing extra gives 0.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A save is requested only by the extra, and an empty filename turns it off.
					if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else	// Expand playlist
					{
						if (playlist != null)
			    		{
				    		final Resources res = getResources();
				    		if (res != null)
				    		{
				    			// Stored in the field so a CANCEL arriving in onStartCommand can
				    			// stop this expansion.
				    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				    			if (expander != null)
				    			{
					    			String[] filenames = res.getStringArray(filesId);
					    			String[] titles = res.getStringArray(titlesId);
					    			String[] descriptions = res.getStringArray(descriptionsId);
					    			String[] trackTypes = res.getStringArray(trackTypesId);
					    			expander.description = playlist.description;
					    			expander.author = playlist.author;
					    			expander.author = playlist.author;
					    			expander.folder = playlist.folder;
					    			expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
				    			}
				    		}
			    		}
					}
					
					// A cancelled expansion is reported as an error even if build() returned a
					// playlist.
					if ((expander != null) && expander.isCancelled())
					{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
		    			return;
					}

		    		if (expanded != null)
			    	{
			    		setStatus(PlaylistStatus.EXPANDED);
			    		AudioService.onPlaylistExpanded(playlist);
		    			
			    		if (expanded != null)
				    	{
			    			Intent expandedIntent = new Intent();
			    			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces the cached one before the broadcast,
			    			// so receivers read the expanded version.
			    			setLoadedPlaylist(expanded);
			    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			    			broadcastManager.sendBroadcast(expandedIntent);
				    	}
			    		
			    		// Saving happens after the EXPANDED broadcast, so receivers may see both
			    		// EXPANDED and then SAVED or an error.
			    		if (saveAfterExpanding)
			    		{
			    			savePlaylist(expanded, filename);
			    		}
				    	return;
			    	}
				}	// End if (playlist != null)
				
	    		// Reached when no playlist was cached or expansion produced nothing.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}	// End if ACTION_EXPAND
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist stores SAVING again itself and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(	getLoadedPlaylist(),
								intent.getStringExtra(EXTRA_FILENAME));
			}	// End if ACTION_SAVE
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}	// End if intent != null
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy, so it flags the work and
			// cancels the running loader and expander directly.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
