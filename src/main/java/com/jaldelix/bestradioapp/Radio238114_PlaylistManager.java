/*
 * Runs playlist loading, expanding and saving as queued background work: callers send an ACTION_*
 * intent, onHandleIntent handles the intents one at a time on the IntentService worker thread, and
 * each outcome goes out as a local broadcast carrying the filename, the playlist id or the status.
 * The working playlist lives in the static currentPlaylist. A successful load or expand sets it,
 * and expand and save read it, so one of those must come first. Every status change is also
 * written to private SharedPreferences, which lets the static isLoading, isSaving and isExpanding
 * queries read progress from any context. A cancel arrives through onStartCommand on the main
 * thread, and the worker checks for it after loading and around expanding.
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

public class Radio238114_PlaylistManager extends IntentService {
	
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared. Once it is set, every later
	 * load or expand handled by this service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy mark the loader and expander as cancelled on
	 * the main thread, while the worker thread creates them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus. broadcastError and the NOT_LOADED broadcast
	 * read it, so the status must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared by every instance in the process.
	 */
	private static Playlist currentPlaylist;
	
	public Radio238114_PlaylistManager() {
		super("Radio238114_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so the file is accepted
	 * however old its timestamp is. An intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio238114_PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				Radio238114_PlaylistManager.class);
		intent.putExtra(Radio238114_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio238114_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getPrefix() {
		return "com.jaldelix.bestradioapp.Radio238114.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS = "STATUS";
	private static final String PREFERENCES_NAME = "com.jaldelix.bestradioapp.Radio238114.PlaylistManager";
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed; the status records which. A failed open sets ERROR_LOADING; a cancelled one leaves
	 * the status as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load runs, so fileAge is measured from the start of the
				// load.
				long fileTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge =  fileTime - loader.timestamp;
					// Example: with maxAge at DAY_IN_MILLIS (86,400,000) and a file timestamp 25
					// hours before fileTime, fileAge is 90,000,000, so the result is STALE. A
					// timestamp after fileTime gives a negative age, which is also STALE. A maxAge
					// of 0 skips the check entirely.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it as currentPlaylist and broadcasts it.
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
	 * Reads the persisted value rather than the instance field, so any component can call it
	 * without a running service. Returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			returnValue = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		// Every rejected input (a null playlist, or a null or empty filename) and every
		// IOException leaves playlistSaved false. Each of these ends in ERROR_SAVING and an error
		// broadcast. Only a completed save broadcasts SAVED with the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast that the playlist was saved
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					
					playlistSaved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Updates the field first so that later broadcasts on this thread see the new value. commit
	 * writes synchronously, so a getStatus call made afterwards sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes its status extra from the status field, so callers set the failing status first. A
	 * null filename or playlist id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast that an error occurred
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio238114_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio238114_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Radio238114_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Radio238114_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
		
	/**
	 * EXPANDING makes isLoading, isSaving and isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean returnValue = false;
		PlaylistStatus loadStatus = getStatus(context);
		returnValue = (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
		return returnValue;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean returnValue = false;
		PlaylistStatus saveStatus = getStatus(context);
		returnValue = (saveStatus == PlaylistStatus.SAVING || saveStatus == PlaylistStatus.EXPANDING);
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean returnValue = false;
		PlaylistStatus status = getStatus(context);
		returnValue = (status == PlaylistStatus.EXPANDING);
		return returnValue;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled. A pending or running
		// expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns. A cancel that
					// arrives mid-load therefore discards even a successfully read playlist and
					// reports CANCELLED_LOADING.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
					    	// broadcast that a playlist has been loaded
							    Intent loadedIntent = new Intent();
							    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Stored before the broadcast is sent, so receivers that call
							    // getCurrentPlaylist get this playlist.
							    currentPlaylist = playlist;
							    loadedIntent.putExtra(EXTRA_FILENAME, filename);
							    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
						} else {
							// broadcast that no playlist could be loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
				    	// broadcast that the loading of a playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the last loaded or expanded playlist. If there is none, it
				// ends in ERROR_EXPANDING with no id.
				Playlist currentPlaylist = Radio238114_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent.
					int filesRsrcId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRsrcId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRsrcId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRsrcId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a save can be requested
					// without a filename. In that case savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled) {
				    	// broadcast that the expanding of a playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and folder
								// and copies its description, category, author and image. It then
								// builds a new playlist from the four parallel resource arrays.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
								if (expander != null) {
									String[] files = resources.getStringArray(filesRsrcId);
									String[] titles = resources.getStringArray(titlesRsrcId);
									String[] descriptions = resources.getStringArray(descriptionsRsrcId);
									String[] trackTypes = resources.getStringArray(trackTypesRsrcId);
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;
									expander.author = currentPlaylist.author;
									expander.image = currentPlaylist.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The else branch reports CANCELLED_EXPANDING only if the status does not
					// already hold it, so an early cancel caught above is not broadcast twice.
					if (!cancelled && (expander == null || !expander.isCancelled())) {							    		
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion, and
							// currentPlaylist is replaced only afterwards, below.
							AudioService.onPlaylistExpanded(currentPlaylist);
							// broadcast that a playlist has been expanded
							if (expandedPlaylist != null) {
							    Intent expandedIntent = new Intent();
							    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    Radio238114_PlaylistManager.currentPlaylist = expandedPlaylist;
							    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							// Saving follows the EXPANDED broadcast, so receivers see EXPANDED
							// first and then either SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}							
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
				    	// broadcast that the expanding of a playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Radio238114_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL marks the loader,
		// expander and flag at once instead of waiting behind the current work. The queued CANCEL
		// intent itself does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
