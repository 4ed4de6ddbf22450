/*
 * Runs playlist work on the IntentService's single worker thread: load requests read a playlist
 * file, expand requests build a fuller playlist from the current one plus string-array resources,
 * and save requests write the current playlist to a file. Each step records its status in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus can query
 * it from any ContextWrapper. Results go out as local broadcasts carrying filename, playlist id or
 * status extras. Expand and save act on the static current playlist, so a successful load or
 * setCurrentPlaylist must come first, and cancel intents are caught early in onStartCommand.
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

public class Radio238884_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the persisted status; getPrefix builds on it as well.
	 */
	static final String PLAYLIST_PREFERENCES = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager";
	static final String PLAYLIST_PREF_STATUS = "STATUS";
	
	static final String PLAYLIST_ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.LOAD";
	static final String PLAYLIST_ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.EXPAND";
	static final String PLAYLIST_ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.SAVE";
	static final String PLAYLIST_ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.CANCEL";
	
	static final String PLAYLIST_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds. A value of 0 turns off the age check, and a load
	 * intent without this extra gets one day in onHandleIntent.
	 */
	static final String PLAYLIST_MAX_AGE = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String PLAYLIST_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
	static final String PLAYLIST_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
	static final String PLAYLIST_DESCS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String PLAYLIST_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String PLAYLIST_BROADCAST_LOADED = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_BROADCAST_EXPANDED = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_BROADCAST_SAVED = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError and the NOT_LOADED broadcast report its name, so it must already hold the
	 * outcome when they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so every instance in the process shares it. A playlist loaded by one service
	 * instance is still there for a later expand or save request.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand by a cancel intent. It is checked after a load returns and before
	 * an expand starts.
	 */
	private volatile boolean cancelled;

	public Radio238884_PlaylistManager() {
		super("Radio238884_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, so the loaded playlist is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(PLAYLIST_ACTION_LOAD, null, context, Radio238884_PlaylistManager.class);
		i.putExtra(PLAYLIST_FILENAME, filename);
		i.putExtra(PLAYLIST_MAX_AGE, (long) 0);
		return i;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException, and sets the matching status in every case except cancel. Staleness example:
	 * with maxAge 86,400,000 (one day) and a timestamp two days before now, age is 172,800,000,
	 * which is greater than maxAge, so the status becomes STALE. A timestamp later than now gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so age is measured from when this request started, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				// A FileNotFoundException from here maps to NOT_FOUND. Any other IOException maps
				// to ERROR_LOADING.
				loader.load(this, filename);
				
				// A cancel returns without changing the status; onHandleIntent decides what to report.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelling
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - loader.timestamp;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been persisted yet. valueOf accepts the stored string
	 * because setStatus only ever writes an enum name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if ((p != null) && (p.contains(PLAYLIST_PREF_STATUS))) {
			s = PlaylistStatus.valueOf(p.getString(PLAYLIST_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	public static String getPrefix() {
		return PLAYLIST_PREFERENCES + ".";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
	 * broadcast, without touching any file. Otherwise it wraps the playlist in a new loader and
	 * saves. Success gives SAVED plus a SAVED broadcast. An IOException falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel or onDestroy refers to this saving loader.
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);

		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);

			// Broadcast the success of saving the playlist
			// and the filename we saved it under.
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(PLAYLIST_BROADCAST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(PLAYLIST_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
			// Returning here skips the error status and broadcast below.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows. A receiver that calls getStatus therefore sees it.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		// Persist the last status so it can be read with getStatus().
		SharedPreferences p = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(PLAYLIST_PREF_STATUS, s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Includes the current status name so receivers can tell which stage failed. Filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String loadId) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null) {
			i.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (loadId != null) {
			i.putExtra(PLAYLIST_ID, loadId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any onHandleIntent call, because every broadcast goes through it.
		// LocalBroadcastManager keeps the broadcasts inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled unless a save is underway, so a save in
		// progress is not flagged.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
		if (PLAYLIST_ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so an empty filename moves the
			// status from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
			final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);

			final Playlist pl;
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			pl = loadPlaylist(filename, maxAge);

			// Discard results if loading or expanding was cancelled.
			if (cancelled || 
					((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				// Cancellation overrides whatever status loadPlaylist stored, even FRESH. The
				// loaded playlist is then discarded, and currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast the result of loading the playlist
			// and the filename we loaded it from.
			if (pl != null) {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_BROADCAST_LOADED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful, uncancelled load.
					currentPlaylist = pl;
					i.putExtra(PLAYLIST_FILENAME, filename);
					i.putExtra(PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(i);
				}
				
			} else {
				// The status extra here is STALE, NOT_FOUND or ERROR_LOADING, as set by
				// loadPlaylist.
				Intent i = new Intent();
				i.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(PLAYLIST_STATUS, status.name());
				i.putExtra(PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist incompletePl;
			// Expands whatever playlist is current. Without one, ERROR_EXPANDING is broadcast with
			// no filename or id.
			incompletePl = currentPlaylist;
			
			if (incompletePl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = incompletePl.id;
			
			// A missing extra leaves 0, which is not a valid array resource id for getStringArray.
			// All four extras must name real string arrays.
			final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(PLAYLIST_DESCS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
			// Example: filename "" gives false whatever the extra says. A null filename passes
			// this test, because "".equals(null) is false, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = ((!"".equals(filename)) && 
					intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false));

			final Playlist pl;
			// A cancel received before this point skips expansion and reports the incomplete
			// playlist's id.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, incompletePl.id);
				pl = null;
				return;
			} else if (incompletePl != null) {
				Resources res = getResources();

				if (res != null) {
					// The expander takes the id and folder, and the metadata copied below carries
					// over into the built playlist.
					expander = new Playlist.PlaylistExpander(incompletePl.id, incompletePl.folder);
					if (expander != null) {
						String[] srcFiles = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] types = res.getStringArray(trackTypesResId);

						expander.description = incompletePl.description;
						expander.author = incompletePl.author;
						expander.description = incompletePl.description;
						expander.image = incompletePl.image;
						
						pl = expander.expand(srcFiles, titles, descs, types).build();
					} else {
						pl = null;
					}
				} else {
					pl = null;
				}
			} else {
				pl = null;
			}
			
			// Discard results if the user cancelled.
			if ((expander != null) && expander.isCancelled()) {
				// A cancel that arrives during expand discards the built playlist. It reports the
				// id read before expanding.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			// Broadcast the result of expanding the playlist.
			if (pl != null) {
				// AudioService gets the pre-expansion playlist object, and currentPlaylist is then
				// replaced by the expanded one.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(incompletePl);
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_BROADCAST_EXPANDED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					i.putExtra(PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
				// to SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(pl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (PLAYLIST_ACTION_SAVE.equals(action)) {
			// If nothing has been loaded or expanded yet, currentPlaylist is null and savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
		} else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand().
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a load or expand
	 * still running on the worker. The cancel intent is still queued through super, where
	 * onHandleIntent ignores it. stopSelf leads to onDestroy, which repeats the cancellation for
	 * pending or running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (PLAYLIST_ACTION_CANCEL.equals(intent.getAction()))) {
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
