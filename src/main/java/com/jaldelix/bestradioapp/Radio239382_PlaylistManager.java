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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Radio239382_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets the action and broadcast names be appended directly. Without that dot,
	 * the prefix is also the shared-preferences file name, and readStatus() and setStatus() must
	 * derive it the same way.
	 */
	private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio239382.PlaylistManager"
			+ ".";
	
	/**
	 * The status is stored as the enum constant's name. readStatus() parses it with valueOf(), so
	 * renaming a constant makes an old stored value throw.
	 */
	private static final String LAST_STATUS_PREF = "STATUS";
	
	/** action & broadcasts */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
	/** intent extras */
	public static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_ALLOWED = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCS_RESID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Sends the local broadcasts of this service */
	private LocalBroadcastManager broadcaster;
	
	/** The currently loaded playlist */
	private static Playlist currentPlaylist = null;
	
	/* Volatile variables, shared between the worker thread and the
	 * thread calling onStartCommand() and onDestroy()
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/* - - - - - - - Create Methods - - - - - - - */
	public Radio239382_PlaylistManager() {
		super("Radio239382_PlaylistManager");
	}

	/**
	 * @return Returns the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio239382_PlaylistManager.ACTION_LOAD,
				null, context, Radio239382_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,
				filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_ALLOWED,
				(long)0);
		
		return loadIntent;
	}
	
	/* - - - - - - - Main Run-time Methods - - - - - - - */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		/*
		 * If a playlist was found on disk, then load it in.
		 */
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)  {
			try {
				// Taken before load() so the time spent reading is not counted against the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns without changing status, and onHandleIntent then
				// reports cancellation. A failed one sets ERROR_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				
				/* check the age of the playlist */
				long ageMillis = timeNow - loader.timestamp;

				// A negative age (timestamp in the future) is also treated as stale. Example: max
				// 86,400,000 ms and a timestamp 25 hours old gives an age of 90,000,000, which is
				// STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	

    /**
     * Reads the status persisted by setStatus(), so other components can query it without this
     * service. Returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus st = PlaylistStatus.UNKNOWN;
    	/** Read the current shared preferences */
    	SharedPreferences settings
    		= context.getSharedPreferences(
					ACTION_PREFIX.substring(0,
							ACTION_PREFIX.length() -1),
    			Context.MODE_PRIVATE);
    	
    	/** Retrieve the current status if it is set */
    	if (settings != null && settings.contains(LAST_STATUS_PREF))
    		st = PlaylistStatus.valueOf(settings.getString(LAST_STATUS_PREF,
    				PlaylistStatus.UNKNOWN.name()));

    	/** Return the status */
    	return st;    	
    }
    
    /**
	 * Saves the playlist to the specified file and broadcasts
	 * when it was saved OK, or broadcasts an error otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	// An empty or missing name still produces an error broadcast. A null filename simply
    	// leaves the extra out.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			/** And broadcast the disaster */
			broadcastError(filename, null);
			/* exit the method - nothing else to do */
			return;
		}

		/* if we have a playlist then save it to disk */
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			/* send a broadcast to say the playlist was saved */
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
			broadcaster.sendBroadcast(broadcastIntent);
			/* All complete  */
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			/** And broadcast the disaster */
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step. commit() writes synchronously, so
	 * readStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		
    	/* read the current shared preferences */
    	SharedPreferences settings = getSharedPreferences(
    			ACTION_PREFIX.substring(0,
    					ACTION_PREFIX.length() -1),
    			Context.MODE_PRIVATE);
		
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		
    		if (editor != null) {
    			editor.putString(LAST_STATUS_PREF, st.name());
    			/** write to disk */
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * EXTRA_STATUS is taken from the current status, so callers must call setStatus() before this.
	 * Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		/** And broadcast the disaster */
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);

		/** Send the broadcast */
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus st = readStatus(context);

    	return (st == PlaylistStatus.LOADING
    			|| st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus st = readStatus(context);

    	return (st == PlaylistStatus.SAVING
    			|| st == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* - - - - - - - Android Overridden Methods - - - - - - - */
	@Override
	public void onCreate() {
		super.onCreate();
		/* Get the broadcaster for any broadcasts this thread may need to send */
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only reads and expansions are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning()
					|| loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning()
				|| expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/* Simply return if we need to stop the service */
		if (intent == null) return;

		/* Get the type of action requested */
		final String action = intent.getAction();

		/* If we need to load a playlist, then do that */
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is one day, 86,400,000 ms. createLoadIntent()
			// always sets 0, so this default only applies to other callers.
			long max_age_allowed_in_millis = intent.getLongExtra(EXTRA_MAX_AGE_ALLOWED,
					1000 * 60 * 60 * 24);//one day	
						
			/* do we have a name? */
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				/** And broadcast the disaster */
				broadcastError(filename, null);
				/* exit the method - nothing else to do */
				return;
			}

			Playlist playlist = loadPlaylist(filename, max_age_allowed_in_millis);


			/* did we manage to load it? */
			if (!cancelled && (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					/* send a broadcast to say the playlist was loaded */
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						/* set the current playlist */
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					/* send a broadcast to say no playlist was loaded */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS,
							this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				/** And broadcast the disaster */
				broadcastError(filename, null);
				/* exit the method - nothing else to do */
				return;
			}
		}
		/* Or if we need to expand the current playlist then do that */
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			/* work on the currently loaded playlist */
			playlist = currentPlaylist;
			/* the playlist as it was before expanding */
			Playlist sourcePlaylist = playlist;
			String playlistId = null;
			/* Parse the relevant intent resource identifier extras */
			int fileNamesResId = 0;
			int titlesResId = 0;
			int descMsgResId = 0;
			int trackTypeResId = 0;

			boolean save_after_expanding = false;
			String filename = null;
			
			if (playlist != null) {
				playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is missing.
				fileNamesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				descMsgResId = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
				trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				
				/* does the user want to save the playlist after expanding? */
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!"".equals(filename)) {
					save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// The cancelled flag is only ever set to true in this class. Once a cancel
				// arrives, this instance treats every later expansion as cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					/** And broadcast the disaster */
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else {
					/*
					 * Now we need to pass the list in and expand it.
					 */
					Resources res = this.getResources();
					
					if (playlist != null && res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.folder);
						if (expander != null) {
							String[] fileNames = res.getStringArray(fileNamesResId);
							String[] titles = res.getStringArray(titlesResId);
			        		String[] descMsgs = res.getStringArray(descMsgResId);
			        		String[] trackTypes = res.getStringArray(trackTypeResId);
			        		
			        		// The expander is built from the id and title only, so the remaining
			        		// metadata is copied over by hand.
			        		expander.author = playlist.author;
			        		expander.description = playlist.description;
			        		expander.description = playlist.description;
			        		expander.image = playlist.image;
			        		
			        		playlist = expander.expand(fileNames,
			        				titles,
			        				descMsgs,
			        				trackTypes).build();
						}
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				/** And broadcast the disaster */
				broadcastError(null, null);
				return;
			}
			
			/* did we manage to expand it? */
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				/** And broadcast the disaster */
				broadcastError(null, playlistId);
				/* exit the method - nothing else to do */
				return;
			}
			else {
				if (playlist != null) { 
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					/* send a broadcast to say the playlist was expanded */
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						/* set the current playlist */
						currentPlaylist = playlist;
						
						/* a broadcast to say the playlist was expanded */
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					/* also do we save the playlist? */
					if (save_after_expanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					/** And broadcast the disaster */
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist ends in ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			/* cancelling is handled in onStartCommand() */
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent,
			int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			/* indicate that the loader should be cancelled */
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			/* are we expanding this object? if so cancel it */
			if (expander != null)
				expander.cancel();
			/* also ensure that the service is stopped */
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
